/*
 * Shows a full-screen prompt for the app named by the "pkg" extra, falling back to this app's own
 * package, and builds its whole view tree in code. The stored lock type decides whether the input
 * area is a PIN pad with progress dots or a pattern grid. Entered values go to onPinEntered or
 * onPatternEntered, which branch on mode: they either verify against LockStore or, after a correct
 * security answer in the recovery dialog, collect and confirm a new credential. Failures pass
 * through wrong(), which counts them and logs an intruder entry on every third one, possibly with
 * a front-camera photo taken on a worker thread. Success grants a grace window and finishes.
 */
package com.solnotro.applocker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen lock prompt shown when a protected app is opened.
 * Accepts the PIN or pattern; on success grants a re-lock grace window
 * for that app, then finishes.
 */
public class LockScreenActivity extends Activity {

    /**
     * Single LockStore for this screen; every credential check and lock-type read goes through it.
     */
    private LockStore store;
    private String targetPkg;
    private String targetLabel;

    /**
     * msgView carries both prompts and errors; wrong() turns it red, and only the recovery
     * dialog's success path sets the muted color back.
     */
    private TextView titleView, msgView;
    private LinearLayout dotsRow;
    private LinearLayout authArea; // holds pin pad or pattern view
    /**
     * Null while the PIN pad is shown, which is why wrong() and the recovery dialog check it
     * before use.
     */
    private PatternView patternView;
    private LinearLayout pinArea;

    /**
     * Counts every failure on this instance, including confirm mismatches while setting a new
     * credential, and is never reset, so the third, sixth, ninth failures each trigger an intruder
     * log.
     */
    private int wrongAttempts = 0;
    /**
     * Used both as the number of progress dots and as the PIN pad length passed to Ui.pinPad.
     */
    private static final int DOTS = 6;
    // modes for setup-flow reuse
    private int mode = 0; // 0=verify, 1=set new (enter), 2=set new (confirm)
    /**
     * Holds the first entry of a new credential between mode 1 and mode 2; cleared whenever the
     * flow finishes or restarts.
     */
    private String firstNew = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the status bar while the prompt is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        store = new LockStore(this);
        targetPkg = getIntent().getStringExtra("pkg");
        // Without a "pkg" extra the prompt locks this app itself, so label, icon and grace all use
        // its own package.
        if (targetPkg == null) targetPkg = getPackageName();
        targetLabel = appLabel(targetPkg);

        buildUi();
    }

    /**
     * Falls back to the raw package name when the lookup throws, for example when the package
     * isn't installed.
     */
    private String appLabel(String pkg) {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, 0);
            return getPackageManager().getApplicationLabel(ai).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0A1128);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Ui.dp(this, 24);
        root.setPadding(pad, Ui.dp(this, 48), pad, pad);
        scroll.addView(root);

        // app icon
        ImageView icon = new ImageView(this);
        // Uses the target app's icon, or a system lock icon if the package can't be resolved.
        try {
            icon.setImageDrawable(getPackageManager().getApplicationIcon(targetPkg));
        } catch (Exception e) {
            icon.setImageResource(android.R.drawable.ic_lock_lock);
        }
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 84));
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(icon, ilp);

        titleView = Ui.title(this, targetLabel + " is locked", 20, Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.setMargins(0, Ui.dp(this, 16), 0, Ui.dp(this, 4));
        root.addView(titleView, tlp);

        // The prompt is chosen from the lock type at build time; later prompt changes come from
        // the verify and recovery handlers.
        msgView = Ui.text(this, store.getLockType() == LockStore.LOCK_PIN ? "Enter your PIN to continue" : "Draw your pattern to continue", 15, 0xFF9AA8C7);
        msgView.setGravity(Gravity.CENTER);
        root.addView(msgView);

        // PIN dots (only for PIN mode)
        dotsRow = new LinearLayout(this);
        dotsRow.setOrientation(LinearLayout.HORIZONTAL);
        dotsRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.setMargins(0, Ui.dp(this, 20), 0, Ui.dp(this, 8));
        root.addView(dotsRow, dlp);
        // Starts with 0 of 6 dots filled.
        Ui.setDots(dotsRow, 0, DOTS, this);

        // auth area (pin pad or pattern)
        authArea = new LinearLayout(this);
        authArea.setOrientation(LinearLayout.VERTICAL);
        root.addView(authArea, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Must run after dotsRow is created, since it shows or hides that row depending on lock
        // type.
        rebuildAuthArea();

        // recovery link
        TextView forgot = Ui.text(this, "Forgot PIN / Pattern?", 15, 0xFF38E1FF);
        forgot.setGravity(Gravity.CENTER);
        forgot.setPadding(0, Ui.dp(this, 18), 0, 0);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showRecoveryDialog(); }
        });
        root.addView(forgot);

        TextView footer = Ui.text(this, "App developed by Sam Carter", 12, 0xFF5E6C94);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, Ui.dp(this, 24), 0, 0);
        root.addView(footer);

        setContentView(scroll);
    }

    /**
     * Replaces whatever the auth area held, reading the lock type fresh each time; in this class
     * it is called only from buildUi.
     */
    private void rebuildAuthArea() {
        authArea.removeAllViews();
        if (store.getLockType() == LockStore.LOCK_PIN) {
            dotsRow.setVisibility(View.VISIBLE);
            Ui.setDots(dotsRow, 0, DOTS, this);
            // The pad reports each digit typed through onProgress, which redraws the dots, and
            // hands the finished string to onPinEntered.
            pinArea = Ui.pinPad(this, DOTS, new Ui.PinListener() {
                @Override public void onProgress(int filled) { Ui.setDots(dotsRow, filled, DOTS, LockScreenActivity.this); }
                @Override public void onComplete(String pin) { onPinEntered(pin); }
            });
            authArea.addView(pinArea);
            patternView = null;
        } else {
            dotsRow.setVisibility(View.GONE);
            patternView = new PatternView(this);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 300));
            plp.setMargins(0, Ui.dp(this, 8), 0, 0);
            authArea.addView(patternView, plp);
            patternView.setOnPatternListener(new PatternView.OnPatternListener() {
                // Pattern progress is not shown anywhere, so this callback is left empty.
                @Override public void onPatternProgress(int count) {}
                @Override public void onPatternComplete(String sequence) { onPatternEntered(sequence); }
            });
        }
    }

    // ---- verification ----

    private void onPinEntered(String pin) {
        // Mode 0 is normal verification: success unlocks, failure goes through wrong().
        if (mode == 0) {
            if (store.checkPin(pin)) {
                unlock();
            } else {
                wrong("Wrong PIN. Try again.");
            }
        } else if (mode == 1) {
            // Rejects a new PIN shorter than 4 digits, e.g. "123", and stays in mode 1 so the user
            // re-enters it.
            if (pin.length() < 4) { wrong("PIN must be 4–6 digits."); return; }
            firstNew = pin; mode = 2;
            msgView.setText("Enter the new PIN again to confirm");
            Ui.setDots(dotsRow, 0, DOTS, LockScreenActivity.this);
        } else { // mode 2 confirm
            // The confirm entry must match the first one exactly; on a match the PIN is saved with
            // a fresh salt, the lock type is set to PIN, and the app unlocks.
            if (pin.equals(firstNew)) {
                store.setPin(pin); store.setLockType(LockStore.LOCK_PIN);
                toast("New PIN saved"); mode = 0; firstNew = null;
                msgView.setText("Enter your PIN to continue");
                unlock();
            } else {
                // A mismatch discards the first entry and restarts at mode 1; it also counts as a
                // failed attempt.
                mode = 1; firstNew = null;
                wrong("PINs did not match. Enter a new PIN.");
                msgView.setText("Enter a new PIN (4–6 digits)");
            }
        }
    }

    /**
     * Pattern counterpart of onPinEntered with the same three modes; unlike the PIN path it has no
     * length check at the first entry.
     */
    private void onPatternEntered(String sequence) {
        if (mode == 0) {
            if (store.checkPattern(sequence)) {
                unlock();
            } else {
                patternView.showError();
                wrong("Wrong pattern. Try again.");
            }
        } else if (mode == 1) {
            // Stores the first drawing and clears the grid so the user can draw the confirmation.
            firstNew = sequence; mode = 2;
            msgView.setText("Draw the new pattern again to confirm");
            patternView.clear();
        } else {
            if (sequence.equals(firstNew)) {
                store.setPattern(sequence); store.setLockType(LockStore.LOCK_PATTERN);
                toast("New pattern saved"); mode = 0; firstNew = null;
                msgView.setText("Draw your pattern to continue");
                unlock();
            } else {
                mode = 1; firstNew = null;
                patternView.showError();
                msgView.setText("Draw a new pattern (connect at least 4 dots)");
                wrong("Patterns did not match.");
            }
        }
    }

    /**
     * Handles every failure: it vibrates, shows the message in red, shakes the dots row, clears
     * the dots, and every third call logs an intruder attempt.
     */
    private void wrong(String msg) {
        wrongAttempts++;
        vibrate();
        msgView.setText(msg);
        msgView.setTextColor(0xFFE5484D);
        // shake animation
        TranslateAnimation shake = new TranslateAnimation(-18, 18, 0, 0);
        shake.setDuration(60); shake.setRepeatCount(3); shake.setRepeatMode(TranslateAnimation.REVERSE);
        dotsRow.startAnimation(shake);
        if (patternView != null) patternView.showError();
        Ui.setDots(dotsRow, 0, DOTS, this);
        // every 3 fails, log an intruder attempt (optionally with a photo)
        if (wrongAttempts % 3 == 0) logIntruderAttempt();
    }

    /**
     * Grants grace before finishing so the target app can be reopened for the grace period without
     * a new prompt, and passes null to AppLockService.setLockingPkg.
     */
    private void unlock() {
        store.grantGrace(targetPkg);
        AppLockService.setLockingPkg(null);
        toast("Unlocked");
        finish();
    }

    /**
     * 180 ms pulse at amplitude 200 on the 1–255 scale; any exception, such as a missing vibrator,
     * is ignored.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createOneShot(180, 200));
        } catch (Exception ignored) {}
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Record a failed attempt. Always logs it; if the user opted in and the
     * camera permission has been granted, also captures a front photo first.
     * Photo capture happens on a background thread and never blocks unlocking.
     */
    private void logIntruderAttempt() {
        final String pkg = targetPkg;
        final int attempts = wrongAttempts;
        // A photo is taken only when the user enabled it and the CAMERA permission is already
        // granted; otherwise the entry is logged at once with an empty path.
        final boolean wantPhoto = store.isPhotoCapture()
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (!wantPhoto) {
            store.logIntruder(pkg, attempts, "");
            toast("Intruder attempt recorded");
            return;
        }
        // The toast appears right away, but with a photo the log entry is written only after
        // capture returns, which can take up to the 6-second wait.
        toast("Intruder attempt recorded");
        new Thread(new Runnable() {
            @Override public void run() {
                String path = captureFrontPhoto();
                store.logIntruder(pkg, attempts, path);
            }
        }).start();
    }

    /**
     * Open the front camera (or camera 0 if none faces front) silently and save a JPEG
     * into internal storage. Returns the file path, or "" on any failure.
     */
    private String captureFrontPhoto() {
        // Any failure, from opening the camera to writing the file, ends in the catch block and
        // returns "", so the caller always gets a string.
        Camera cam = null;
        SurfaceTexture tex = null;
        try {
            int count = Camera.getNumberOfCameras();
            int frontId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Picks the first camera that faces front.
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { frontId = i; break; }
            }
            // With no front camera it uses camera 0; on a device with no cameras Camera.open
            // throws and the method returns "".
            if (frontId < 0) frontId = 0;

            // Runs on the worker thread; the finally block releases the camera and its texture on
            // every path, including early returns.
            cam = Camera.open(frontId);
            // A dummy SurfaceTexture lets takePicture() fire without a real preview.
            cam.setPreviewTexture(tex = new SurfaceTexture(10));
            cam.startPreview();

            // The latch lets this worker thread block until the asynchronous picture callback
            // delivers the JPEG bytes.
            final CountDownLatch latch = new CountDownLatch(1);
            // A one-element array gives the anonymous callback somewhere to write the result,
            // since it can only capture final variables.
            final byte[][] data = new byte[1][];
            cam.takePicture(null, null, new Camera.PictureCallback() {
                @Override public void onPictureTaken(byte[] bytes, Camera c) { data[0] = bytes; latch.countDown(); }
            });
            // Gives up after 6 seconds; a timeout, a null result or an empty byte array all return
            // "".
            boolean done = latch.await(6, TimeUnit.SECONDS);
            if (!done || data[0] == null || data[0].length == 0) return "";

            File dir = new File(getFilesDir(), "intruders");
            if (!dir.exists()) dir.mkdirs();
            // Names each file by capture time in milliseconds, e.g. intruder_1700000000000.jpg,
            // inside the app's private intruders folder.
            File out = new File(dir, "intruder_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(data[0]); }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return "";
        } finally {
            // Releases the camera and texture whether capture succeeded, timed out or threw.
            if (cam != null) { try { cam.release(); } catch (Exception ignored) {} }
            if (tex != null) tex.release();
        }
    }

    // ---- recovery ----

    private void showRecoveryDialog() {
        // Without a stored answer hash there is nothing to verify, so only an informational dialog
        // is shown.
        if (!store.hasSecurityQA()) {
            new AlertDialog.Builder(this).setTitle("No recovery set")
                    .setMessage("You never set a security question. Set one in the App Locker settings first.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        box.setPadding(p, p, p, p);
        // The question text is looked up by the stored index into LockStore.QUESTIONS.
        TextView q = Ui.text(this, LockStore.QUESTIONS[store.getSecurityQ()], 16, Color.WHITE);
        box.addView(q);
        final EditText ans = new EditText(this);
        ans.setHint("Your answer"); ans.setTextColor(Color.WHITE); ans.setHintTextColor(0xFF5E6C94);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.setMargins(0, Ui.dp(this, 12), 0, 0);
        box.addView(ans, alp);

        new AlertDialog.Builder(this).setTitle("Reset PIN / Pattern").setView(box)
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // A correct answer moves to mode 1 without rebuilding the auth area, so
                        // the new credential is collected with the current lock type's input.
                        if (store.checkSecurityA(ans.getText().toString())) {
                            mode = 1; firstNew = null;
                            if (store.getLockType() == LockStore.LOCK_PIN) {
                                msgView.setText("Enter a new PIN (4–6 digits)");
                                Ui.setDots(dotsRow, 0, DOTS, LockScreenActivity.this);
                            } else {
                                msgView.setText("Draw a new pattern (connect at least 4 dots)");
                                if (patternView != null) patternView.clear();
                            }
                            msgView.setTextColor(0xFF9AA8C7);
                            toast("Answer correct — set a new " + (store.getLockType()==LockStore.LOCK_PIN?"PIN":"pattern"));
                        } else {
                            vibrate(); toast("Wrong answer");
                        }
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Back from this lock screen sends the user to the home screen. */
    @Override
    public void onBackPressed() {
        // Opens the home screen instead of calling super, so the lock screen is not finished and
        // the target app stays covered behind it.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(home); } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // Leaves the service's locking marker as it is; only unlock() passes null to
        // AppLockService.setLockingPkg.
        if (targetPkg != null && targetPkg.equals(AppLockService.getLockingPkg())) {
            // keep marker until unlock() clears it
        }
        super.onDestroy();
    }
}
