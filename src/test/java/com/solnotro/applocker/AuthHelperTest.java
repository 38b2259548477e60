/*
 * Checks that handleSignInResult ignores other request codes and that a sign-in result with no
 * data ends in an error, with no one signed in. The callback writes its outcome into a one-slot
 * array so the test can read which callback ran.
 */
package com.solnotro.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {

    private final String[] outcome = new String[1];
    private final AuthHelper.AuthCallback cb = new AuthHelper.AuthCallback() {
        @Override public void onSuccess(FirebaseUser user) { outcome[0] = "ok " + user.getEmail(); }
        @Override public void onError(String error) { outcome[0] = "error"; }
    };

    @Test
    public void onlyItsOwnResultWithAnAccountSignsIn() {
        FirebaseAuth.getInstance().signOut();
        // Code 1 is not RC_SIGN_IN, so the result is refused and the callback never runs.
        assertFalse(AuthHelper.handleSignInResult(1, new Intent(), cb));
        assertNull(outcome[0]);

        // With null data the test expects the result to be claimed and the error callback to run.
        assertTrue(AuthHelper.handleSignInResult(AuthHelper.RC_SIGN_IN, null, cb));
        assertEquals("error", outcome[0]);
        assertFalse(AuthHelper.isSignedIn());
    }
}
