/*
 * Robolectric tests drive MainActivity's tabs (apps, lock settings, intruder log, sign-in and
 * info) through the Screens helpers, checking both what is on screen and what a LockStore over the
 * same application context records. Every test starts from setUpDone, which signs the in-memory
 * FirebaseAuth out and seeds the store as a finished setup with PIN 1357, a security answer and
 * protection on. Launcher apps must be registered with addLauncherApp before open() builds the
 * activity. Dialog buttons are pressed through clickDialogButton, which drains the main looper so
 * the click's effects are visible to the next assertion.
 */
package com.solnotro.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.auth.FirebaseAuth;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Reads and writes the same application's stored state as the activity, so assertions on it
     * see what the UI saved.
     */
    private LockStore store;
    private Activity a;

    @Before
    public void setUpDone() {
        // FirebaseAuth is a process-wide singleton holding the current user in memory, so without
        // this a user signed in by one test would still be signed in for the next.
        FirebaseAuth.getInstance().signOut();
        store = new LockStore(RuntimeEnvironment.getApplication());
        store.setPin("1357");
        store.setSecurityQA(0, "rex");
        store.setSetupDone(true);
        store.setLoginDone(true);
        store.setEnabled(true);
    }

    /**
     * setup() takes the activity through create, start, resume and visible; each call replaces a
     * with a new activity.
     */
    private void open() { a = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Registers a fake launcher entry with Robolectric's package manager so any query for
     * MAIN/LAUNCHER activities returns it; calling it twice adds both apps, and the label is what
     * the list shows.
     */
    private void addLauncherApp(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /**
     * Presses a button (such as AlertDialog.BUTTON_POSITIVE) on the most recently shown dialog,
     * then runs the work the click posted to the main looper.
     */
    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appsTabListsSearchesAndTogglesLocks() throws Exception {
        addLauncherApp("com.example.notes", "Alpha Notes");
        addLauncherApp("com.example.chat", "Beta Chat");
        open();
        // Polls up to 100 times at 20 ms, about two seconds, until Beta Chat appears, since the
        // app list may not be filled yet when open() returns.
        for (int i = 0; i < 100 && !Screens.shows(a, "Beta Chat"); i++) Thread.sleep(20);
        assertTrue(Screens.shows(a, "Alpha Notes"));
        // Nothing is locked yet, so the count must read 0.
        assertTrue(Screens.shows(a, "0 apps locked"));

        Screens.<EditText>first(Screens.top(a), EditText.class).setText("chat");
        // Runs the posted filter work; afterwards only labels containing "chat" remain, so Alpha
        // Notes disappears.
        ShadowLooper.idleMainLooper();
        assertFalse(Screens.shows(a, "Alpha Notes"));
        TextView beta = Screens.find(Screens.top(a), "Beta Chat", false);
        ((View) beta.getParent().getParent()).performClick();
        assertTrue(store.isLocked("com.example.chat"));
        assertTrue(Screens.shows(a, "1 apps locked"));
    }

    @Test
    public void lockTabSwitchesProtectionTypeSecretsQuestionAndDelay() {
        open();
        Screens.click(a, "Lock");
        Switch prot = Screens.first(Screens.top(a), Switch.class);
        // Drops the service started at launch so getNextStartedService below returns only the one
        // started by switching protection back on.
        shadowOf(a).clearStartedServices();
        prot.setChecked(false);
        assertFalse(store.isEnabled());
        assertEquals(AppLockService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
        prot.setChecked(true);
        assertEquals(AppLockService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());

        Screens.click(a, "Change PIN");
        // The first entry is taken as the current PIN and rejected against 1357; then 1357 passes
        // and 2468 is entered twice to set and confirm it.
        Screens.pin(a, "2468");
        assertTrue(Screens.shows(a, "Wrong PIN — try again"));
        Screens.pin(a, "1357");
        Screens.pin(a, "2468");
        Screens.pin(a, "2468");
        assertTrue(store.checkPin("2468"));

        Screens.click(a, "Switch to Pattern");
        // The cells 0, 3, 6, 7 are drawn twice to set and confirm, and the store then matches them
        // as the digit string "0367".
        Screens.pattern(a, 0, 3, 6, 7);
        Screens.pattern(a, 0, 3, 6, 7);
        assertEquals(LockStore.LOCK_PATTERN, store.getLockType());
        assertTrue(store.checkPattern("0367"));
        assertTrue(Screens.shows(a, "Current lock type:  Pattern"));

        Screens.click(a, "Set / Change Security Question");
        // Spinner position 2 becomes the stored question index, and the answer entered as "Lisbon"
        // must still match when checked as "lisbon".
        Screens.<Spinner>first(Screens.top(a), Spinner.class).setSelection(2);
        Screens.<EditText>first(Screens.top(a), EditText.class).setText("Lisbon");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, store.getSecurityQ());
        assertTrue(store.checkSecurityA("lisbon"));

        Screens.click(a, "5 min");
        assertEquals(5, store.getGraceMinutes());
    }

    @Test
    public void intruderTabAsksForTheCameraListsAttemptsAndClears() {
        // The app's own package is listed under its label App Locker, while com.example.bank, not
        // installed here, is listed by its package name.
        store.logIntruder("com.solnotro.applocker", 3, "");
        store.logIntruder("com.example.bank", 6, "");
        open();
        Screens.click(a, "Intruder");
        assertTrue(Screens.shows(a, "App Locker"));
        assertTrue(Screens.shows(a, "•  3 wrong attempts"));
        assertTrue(Screens.shows(a, "com.example.bank"));
        assertTrue(Screens.shows(a, "•  6 wrong attempts"));

        Screens.<Switch>first(Screens.top(a), Switch.class).setChecked(true);
        // Turning the switch on only asks for the camera permission with request code 201; photo
        // capture stays off until a granted result arrives.
        assertEquals(201, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(store.isPhotoCapture());
        // Robolectric does not deliver permission results by itself, so the grant is recorded and
        // the callback is called by hand with the same code 201.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(store.isPhotoCapture());
        assertTrue(Screens.<Switch>first(Screens.top(a), Switch.class).isChecked());

        Screens.click(a, "Clear");
        // Confirming the dialog empties the log and the tab falls back to its empty message.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(store.getIntruderLog().isEmpty());
        assertTrue(Screens.shows(a, "No wrong attempts recorded yet."));
    }

    @Test
    public void signInShowsTheAccountAndSignOutReturnsToWelcome() {
        // With the login cleared, open() shows the welcome screen instead of the tabs.
        store.clearLogin();
        open();
        assertTrue(Screens.shows(a, "Welcome to App Locker"));
        // Imitates the account picker's result; the GoogleSignIn stub reads this account name and
        // the FirebaseAuth stub makes it the current user.
        Intent picked = new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME,
                "ann@example.com");
        AuthHelper.startSignIn(a);
        // Feeds the result back for the exact intent startSignIn launched, which completes sign-in
        // at once because both stubs answer synchronously.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertTrue(Screens.shows(a, "Signed in: ann@example.com"));
        Screens.click(a, "Info");
        assertTrue(Screens.shows(a, "Signed in as: ann@example.com"));

        Screens.click(a, "Contact us on WhatsApp");
        // The contact button must start a VIEW intent for that exact address.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/447700900123", chat.getDataString());

        Screens.click(a, "Sign Out");
        // After confirming, the stored email is reset to "" and Firebase has no current user.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screens.shows(a, "Welcome to App Locker"));
        assertEquals("", store.getLoginEmail());
        assertNull(AuthHelper.getCurrentUser());
    }
}
