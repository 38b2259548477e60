/*
 * Walks the first-run wizard in MainActivity. Each test opens the activity and clicks Continue,
 * then sets a PIN or pattern, a security question and answer, and finishes. The tests check what
 * LockStore holds afterwards, that the lock service was started, and the toasts and messages shown
 * for missing or mismatched input.
 */
package com.solnotro.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    private Activity a;
    private LockStore store;

    @Before
    public void openWizard() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        store = new LockStore(a);
        Screens.click(a, "Continue");
    }

    private void answer(String text) {
        // The first text field in the top window is the security answer.
        Screens.<EditText>first(Screens.top(a), EditText.class).setText(text);
    }

    @Test
    public void pinSetupSavesAllAndStartsProtection() {
        // The PIN is entered once, then again to confirm.
        Screens.pin(a, "1357");
        Screens.pin(a, "1357");
        assertTrue(Screens.shows(a, "PIN set successfully"));
        answer("Rex");
        // Question index 3 is chosen, and the test expects it to be stored as 3.
        Screens.<Spinner>first(Screens.top(a), Spinner.class).setSelection(3);
        Screens.click(a, "Finish & Start Protection");

        assertTrue(store.isSetupDone());
        assertEquals(3, store.getSecurityQ());
        assertTrue(store.checkPin("1357"));
        assertEquals(LockStore.LOCK_PIN, store.getLockType());
        // The answer is stored so that the lower-case form of what was typed matches it.
        assertTrue(store.checkSecurityA("rex"));
        // Setup locks this app itself, which is why one app is reported as locked.
        assertTrue(store.isLocked(a.getPackageName()));
        assertTrue(store.isEnabled());
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
        assertTrue(Screens.shows(a, "1 apps locked"));
    }

    @Test
    public void patternSetupSavesThePattern() {
        Screens.click(a, "Pattern");
        Screens.pattern(a, 0, 1, 2, 5);
        assertTrue(Screens.shows(a, "Draw the pattern again to confirm"));
        // A pattern is drawn twice and stored as its cell digits, here "0125".
        Screens.pattern(a, 0, 1, 2, 5);
        answer("Paris");
        Screens.click(a, "Finish & Start Protection");

        assertTrue(store.checkPattern("0125"));
        assertEquals(LockStore.LOCK_PATTERN, store.getLockType());
        assertTrue(store.isSetupDone());
    }

    @Test
    public void refusesWithoutAConfirmedSecretOrAnAnswer() {
        answer("Rex");
        // Finishing before any PIN or pattern is confirmed is refused with a toast.
        Screens.click(a, "Finish & Start Protection");
        assertEquals("Please set a PIN or pattern first", ShadowToast.getTextOfLatestToast());

        // A three-digit PIN is rejected, and the pad stays on the create prompt.
        Screens.pin(a, "135");
        assertEquals("PIN must be at least 4 digits", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.shows(a, "Create a 4-6 digit PIN"));

        Screens.pin(a, "1357");
        // Mismatched PINs show a message, and finishing is still refused.
        Screens.pin(a, "1358");
        assertTrue(Screens.shows(a, "PINs did not match"));
        Screens.click(a, "Finish & Start Protection");
        assertFalse(store.isSetupDone());

        Screens.pin(a, "2468");
        Screens.pin(a, "2468");
        // A single letter padded with spaces is refused as an answer, and nothing is saved, not
        // even the confirmed PIN.
        answer(" R ");
        Screens.click(a, "Finish & Start Protection");
        assertEquals("Please answer the security question", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isSetupDone());
        assertFalse(store.hasPin());
    }
}
