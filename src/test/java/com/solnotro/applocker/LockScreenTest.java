/*
 * Drives LockScreenActivity for a protected package: unlocking by PIN or pattern, wrong-entry
 * warnings and the intruder log, the back key, PIN recovery through the security question, and the
 * front-camera photo on the third miss. Before each test, setPin stores a PIN and a security
 * answer and marks the package as being locked; open() then starts the activity with that package
 * as its extra. An unlock is confirmed three ways: the activity is finishing, the package has
 * grace, and the service's locking package is cleared.
 */
package com.solnotro.applocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private static final String BANK = "com.example.bank";
    /**
     * The bytes the camera below hands over as the picture; the photo test checks that the saved
     * file holds exactly these.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** The device's camera: hands the picture callback a JPEG, as a real camera does. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Calls the jpeg callback at once with the fixed bytes and never uses the shutter or raw
         * callback.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(JPEG, null);
        }
    }

    private LockStore store;
    private Activity a;

    @Before
    public void setPin() {
        store = new LockStore(RuntimeEnvironment.getApplication());
        store.setPin("1357");
        store.setSecurityQA(1, "Maria");
        // Marking the package as locking lets assertUnlocked show that unlocking clears it.
        AppLockService.setLockingPkg(BANK);
    }

    private void open() {
        a = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent().putExtra("pkg", BANK)).setup().get();
    }

    /**
     * Clicks the recovery link, types the answer into the first text field of the top window,
     * presses the positive button and then runs the pending main-looper work.
     */
    private void forgot(String answer) {
        Screens.click(a, "Forgot PIN / Pattern?");
        Screens.<EditText>first(Screens.top(a), EditText.class).setText(answer);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertUnlocked() {
        assertTrue(a.isFinishing());
        assertTrue(store.withinGrace(BANK));
        assertNull(AppLockService.getLockingPkg());
    }

    @Test
    public void rightPinUnlocks() {
        open();
        Screens.pin(a, "1357");
        assertUnlocked();
    }

    @Test
    public void rightPatternUnlocks() {
        store.setPattern("0124");
        store.setLockType(LockStore.LOCK_PATTERN);
        open();
        // Three cells count as a wrong pattern, so the activity stays open, and the correct
        // pattern right after still unlocks.
        Screens.pattern(a, 0, 1, 2);     // too short: the error flash, then the right one at once
        assertFalse(a.isFinishing());
        Screens.pattern(a, 0, 1, 2, 4);
        assertUnlocked();
    }

    @Test
    public void wrongEntriesWarnAndEveryThirdIsLogged() {
        open();
        Screens.pin(a, "1111");
        assertTrue(Screens.shows(a, "Wrong PIN. Try again."));
        Screens.pin(a, "2222");
        // The first two misses log nothing; the third adds one entry with 3 attempts and an empty
        // photo path, since photo capture is off.
        assertTrue(store.getIntruderLog().isEmpty());
        Screens.pin(a, "3333");
        List<LockStore.IntruderEntry> log = store.getIntruderLog();
        assertEquals(1, log.size());
        assertEquals(BANK, log.get(0).pkg);
        assertEquals(3, log.get(0).attempts);
        assertEquals("", log.get(0).photoPath);
        assertFalse(a.isFinishing());
        assertFalse(store.withinGrace(BANK));
    }

    @Test
    public void backGoesHome() {
        open();
        // Back launches the home screen and leaves the lock screen open beneath it.
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
    }

    @Test
    public void forgotWithTheRightAnswerSetsANewPin() {
        open();
        // After a wrong answer no new PIN is requested, so 2468 counts as an ordinary wrong unlock
        // attempt.
        forgot("wrong");
        Screens.pin(a, "2468");
        assertFalse(a.isFinishing());

        // The stored answer is accepted when padded with spaces and typed in lower case; the new
        // PIN is then entered twice to confirm.
        forgot(" maria ");
        assertTrue(Screens.shows(a, "Enter a new PIN"));
        Screens.pin(a, "2468");
        Screens.pin(a, "2468");
        assertUnlocked();
        assertTrue(store.checkPin("2468"));
    }

    @Test
    public void forgotWithoutAQuestionSaysSo() {
        // Removing the stored answer's hash from the preferences leaves no security question set.
        RuntimeEnvironment.getApplication().getSharedPreferences("applocker_prefs", 0)
                .edit().remove("sec_a_hash").commit();
        open();
        Screens.click(a, "Forgot PIN / Pattern?");
        assertTrue(Screens.shows(a, "You never set a security question"));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void thirdWrongAttemptSavesTheFrontCameraPhoto() throws Exception {
        // The back camera is id 0 and the front camera is id 1, and the test expects id 1 to be
        // opened.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        store.setPhotoCapture(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        for (String p : new String[]{"1111", "2222", "3333"}) Screens.pin(a, p);
        // Polls for up to 200 x 20 ms = 4 s, because the log entry may be written after the third
        // click returns.
        for (int i = 0; i < 200 && store.getIntruderLog().isEmpty(); i++) Thread.sleep(20);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        File photo = new File(store.getIntruderLog().get(0).photoPath);
        // The photo must sit in the app's files/intruders folder.
        assertEquals(new File(a.getFilesDir(), "intruders"), photo.getParentFile());
        assertArrayEquals(JPEG, Files.readAllBytes(photo.toPath()));

        // Setup and login are marked done so MainActivity opens its main screen, where the
        // intruder view reports the saved photo.
        store.setSetupDone(true);
        store.setLoginDone(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(main, "Intruder");
        assertTrue(Screens.shows(main, "photo saved"));
    }
}
