// Stand-in for Google Sign-In (not served by the registries here). Its sign-in screen is Android's
// account picker for Google accounts; the result names the chosen account. The real library answers
// through a Task and a client built from GoogleSignInOptions; this one answers at once.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignIn {
    public static Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
    }

    /** The chosen account, or null when none was chosen. */
    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
        // Null data or a missing or empty name gives null here; Google's call returns a failed
        // Task instead.
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        return name == null || name.isEmpty() ? null : new GoogleSignInAccount(name);
    }
}
