/*
 * Builds the app's only screen entirely in code on one root layout, moving from a sign-in step, to
 * a three-step first-run wizard, to a four-tab main screen. Settings persist through a LockStore
 * created at startup. The wizard collects a PIN or pattern, confirmed by a second entry, plus a
 * security answer; it saves them and starts the foreground guard service. Each tab switch clears
 * the content area and rebuilds that tab from the store, so the store, not the views, carries
 * state between rebuilds. The app list is scanned on a worker thread and feeds a filterable
 * adapter whose checkboxes write the locked package set back to the store.
 */
package com.solnotro.applocker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Main and only visible screen: setup wizard on first launch, otherwise the
 * app shows a tabbed UI (Apps / Lock / Intruder / Info).
 *
 * CRASH PROOFING
 * ───────────────
 * onCreate calls are wrapped so that even if something unexpected throws, the
 * user sees a visible fallback screen with a button to enter the app.
 */
public class MainActivity extends Activity {

    // Whether the main UI is visible
    public static volatile boolean mainVisible = false;

    // ── Crash-proof startup ───────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle b) {
        // super.onCreate runs outside the try so the activity is always properly created, and the
        // fallback screen can still call setContentView after a failure.
        super.onCreate(b);
        try {
            // Any Throwable from startup is caught here, including Errors as well as exceptions
            // from the store, auth checks or view building, and is shown as a fallback screen
            // instead of ending the activity.
            onCreateSafe(b);
        } catch (Throwable t) {
            // The full stack trace goes to the log, because the fallback screen shows only the
            // throwable's toString.
            Log.e("AppLocker", "Startup failed", t);
            showStartupFallback(t);
        }
    }

    /**
     * If anything in normal startup throws, show a simple visible fallback
     * screen with a "Continue" button, so the user is never stuck with a
     * silent close.
     */
    private void showStartupFallback(Throwable t) {
        // The fallback is built inside its own try, so a failure while building it ends in a toast
        // instead of being rethrown out of onCreate.
        try {
            LinearLayout wrap = new LinearLayout(this);
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setGravity(Gravity.CENTER);
            wrap.setBackgroundColor(0xFF0A1128);
            int p = Ui.dp(this, 24);
            wrap.setPadding(p, p, p, p);

            TextView title = Ui.title(this, "App Locker", 24, 0xFFFFFFFF);
            title.setGravity(Gravity.CENTER);
            wrap.addView(title);

            TextView sub = Ui.text(this,
                    "The app had trouble starting. Tap Continue to open it anyway.",
                    15, 0xFF9AA8C7);
            sub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Ui.dp(this, 12), 0, Ui.dp(this, 8));
            wrap.addView(sub, lp);

            // String.valueOf(t) gives the class name followed by the message, e.g.
            // "java.lang.IllegalStateException: ..." is shown in small text under the explanation.
            TextView err = Ui.text(this, String.valueOf(t), 11, 0xFF5E6C94);
            err.setGravity(Gravity.CENTER);
            wrap.addView(err);

            Button btn = new Button(this);
            btn.setText("Continue");
            btn.setAllCaps(false);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            blp.setMargins(0, Ui.dp(this, 20), 0, 0);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Best-effort re-init, then go to the normal flow
                    try {
                        // The store and root are recreated from scratch because onCreateSafe may
                        // have thrown before assigning either field.
                        store = new LockStore(MainActivity.this);
                        // Marking login done here means that on the next start, onCreateSafe's
                        // login-done check passes. The login screen is then skipped whenever no
                        // auth backend is available or a session exists.
                        store.setLoginDone(true); // don't get trapped here
                        root = new LinearLayout(MainActivity.this);
                        root.setOrientation(LinearLayout.VERTICAL);
                        root.setBackgroundColor(0xFF0A1128);
                        // Root must be the content view before enterApp runs, because
                        // showSetupWizard and showMain only clear and refill root.
                        setContentView(root);
                        enterApp();
                    } catch (Throwable e2) {
                        Toast.makeText(MainActivity.this,
                                "Still failing: " + e2, Toast.LENGTH_LONG).show();
                    }
                }
            });
            wrap.addView(btn, blp);
            setContentView(wrap);
        } catch (Throwable ignore) {
            // Absolute last resort — at least show a toast
            Toast.makeText(this, "Startup error: " + t, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the store and an empty root, then either goes straight to enterApp or hands the
     * screen to the login flow. Both login callbacks end in enterApp, which fills root.
     */
    private void onCreateSafe(Bundle b) {
        // The store must exist first, since the login check below and every later screen read it.
        store = new LockStore(this);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0A1128);
        // Root is attached empty; every later screen only swaps its children.
        setContentView(root);

        // Show the login first unless it is already done (or sign-in is
        // unavailable / already signed in).
        if (store.isLoginDone() && (!AuthHelper.isAuthAvailable()
                || AuthHelper.isSignedIn())) {
            // Skipping login needs the stored flag plus either no auth backend or a live session.
            // With auth available but signed out, the login screen shows again even though the
            // flag is set.
            enterApp();
            return;
        }
        // The login UI owns the screen until one of the two callbacks below fires.
        LoginUI.showMandatoryLogin(this, new LoginUI.LoginListener() {
            @Override public void onLoginSuccess(FirebaseUser user) {
                // Both outcomes set the flag. After "continue without login", the next start still
                // shows the login screen unless the auth backend is unavailable, because no
                // session exists.
                store.setLoginDone(true);
                // A null user, or a user with no email, is stored as an empty string. showMain and
                // the Info tab treat that as not signed in.
                store.setLoginEmail(user != null && user.getEmail() != null
                        ? user.getEmail() : "");
                enterApp();
            }
            @Override public void onContinueWithoutLogin() {
                store.setLoginDone(true);
                enterApp();
            }
        });
    }

    // Forward activity results to the login flow
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on with its request code and data; resultCode is not
        // forwarded.
        LoginUI.onLoginActivityResult(this, requestCode, data);
    }

    @Override protected void onDestroy() {
        LoginUI.dismissActive();   // close any open login UI
        super.onDestroy();
    }

    /**
     * Routes on the setup flag. finishSetup sets that flag and then calls showMain itself, so the
     * wizard appears only until it has been completed once.
     */
    private void enterApp() {
        if (!store.isSetupDone()) showSetupWizard();
        else showMain();
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag is static and volatile, so other threads read a current value without locking.
        // permStatus is non-null only while the wizard or Lock tab is showing, because selectTab
        // clears it. The resume refresh therefore only updates a visible status line, for example
        // after the user returns from a settings screen.
        mainVisible = true;
        // Re-check permissions on resume (so the status updates after granting)
        if (store.isSetupDone() && permStatus != null) refreshPermStatus();
    }

    @Override protected void onPause() {
        super.onPause();
        // Cleared on pause, so the flag is true only between onResume and onPause.
        mainVisible = false;
    }

    /**
     * Holds all persisted settings; it is created in onCreateSafe or again by the fallback button.
     */
    private LockStore store;
    /**
     * The content view; every screen starts with root.removeAllViews and then refills it.
     */
    private LinearLayout root;

    // ── Setup wizard state ─────────────────────────────────────────────────
    private LinearLayout setupDots, setupAuthArea;
    /**
     * permStatus points at the permission line of whichever screen shows one, and is null
     * otherwise. selectTab nulls it before building a tab.
     */
    private TextView setupMsg, permStatus;
    /**
     * finishSetup reads this answer field and trims it before checking its length.
     */
    private EditText setupSecA;
    /**
     * The lock type defaults to PIN to match the PIN button, which starts styled as active.
     * setupSecQ is the spinner position and starts at the first question.
     */
    private int setupLockType = LockStore.LOCK_PIN, setupSecQ = 0;
    /**
     * setupFirst holds the first entry while waiting for confirmation. setupSecret is set only
     * when a second entry matches it, and finishSetup refuses to finish while it is null.
     */
    private String setupFirst = null, setupSecret = null;

    // ── Main state ─────────────────────────────────────────────────────────
    private List<AppInfo> allApps = new ArrayList<AppInfo>();
    /**
     * Working copy of the locked package names. It is reloaded from the store each time the Apps
     * tab is built, and saved back in full on every checkbox change.
     */
    private Set<String> lockedSet = new HashSet<String>();
    /**
     * Replaced on every Apps tab build; the loader thread refilters whichever adapter is current
     * when it finishes.
     */
    private AppAdapter appAdapter;
    /**
     * Its children are replaced on each tab switch; it takes the height left between the tab row
     * and the footer.
     */
    private LinearLayout tabContent;
    /**
     * Indexed the same way as TAB_NAMES, so selectTab can restyle the button for each index.
     */
    private Button[] tabBtns;
    private TextView appsCount;
    /**
     * Set by loadApps right after allApps is assigned. Once true, later Apps tabs refilter the
     * cached list instead of scanning packages again.
     */
    private boolean appsLoaded = false;
    /**
     * The order must match the switch in selectTab (0 Apps, 1 Lock, 2 Intruder, 3 Info).
     * Reordering the names alone would put the wrong label on each tab.
     */
    private final String[] TAB_NAMES = {"Apps", "Lock", "Intruder", "Info"};

    // ══════════════════════════════════════════════════════════════════════
    //  Setup wizard (first launch)
    // ══════════════════════════════════════════════════════════════════════
    private void showSetupWizard() {
        // Builds the wizard as three cards in a scroll view. Choices made here live in the setup
        // fields until finishSetup reads and saves them.
        root.removeAllViews();
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        col.setPadding(p, Ui.dp(this, 32), p, p);
        sv.addView(col);
        root.addView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        TextView heading = Ui.title(this, "App Locker", 26, 0xFFFFFFFF);
        heading.setGravity(Gravity.CENTER);
        col.addView(heading);
        TextView subhead = Ui.text(this, "Protect your apps with a PIN or pattern lock",
                15, 0xFF9AA8C7);
        subhead.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setMargins(0, Ui.dp(this, 6), 0, 0);
        col.addView(subhead, sp);

        // Step 1: lock type + first secret
        LinearLayout step1 = Ui.card(this);
        step1.addView(Ui.title(this, "Step 1 — Choose lock type", 17, 0xFF38E1FF));

        LinearLayout typeRow = Ui.hrow(this);
        final Button pinBtn = new Button(this);
        final Button patBtn = new Button(this);
        // PIN starts active to agree with the default value of setupLockType.
        styleTypeBtn(pinBtn, "PIN", true);
        styleTypeBtn(patBtn, "Pattern", false);
        // A zero width with weight 1 gives the two type buttons equal halves of the row.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tp.setMargins(Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4), 0);
        typeRow.addView(pinBtn, tp);
        typeRow.addView(patBtn, tp);
        step1.addView(typeRow);

        View.OnClickListener tL = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Switching type throws away any half-entered or confirmed secret, since a PIN
                // never satisfies a pattern check. It then restyles both buttons and rebuilds the
                // input area for the new type.
                setupLockType = (v == pinBtn) ? LockStore.LOCK_PIN : LockStore.LOCK_PATTERN;
                setupFirst = null; setupSecret = null;
                styleTypeBtn(pinBtn, "PIN", setupLockType == LockStore.LOCK_PIN);
                styleTypeBtn(patBtn, "Pattern", setupLockType == LockStore.LOCK_PATTERN);
                rebuildSetupAuth();
            }
        };
        pinBtn.setOnClickListener(tL); patBtn.setOnClickListener(tL);

        setupMsg = Ui.text(this, "Create a 4-6 digit PIN", 15, 0xFF9AA8C7);
        setupMsg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.setMargins(0, Ui.dp(this, 14), 0, 0);
        step1.addView(setupMsg, msgLp);

        setupDots = new LinearLayout(this);
        setupDots.setOrientation(LinearLayout.HORIZONTAL);
        setupDots.setGravity(Gravity.CENTER);
        step1.addView(setupDots);
        // Starts with zero of six dots filled; six matches the maximum length given to the PIN pad
        // in rebuildSetupAuth.
        Ui.setDots(setupDots, 0, 6, this);

        setupAuthArea = new LinearLayout(this);
        setupAuthArea.setOrientation(LinearLayout.VERTICAL);
        step1.addView(setupAuthArea);
        col.addView(step1);
        // rebuildSetupAuth uses setupMsg, setupDots and setupAuthArea, so it may only run after
        // all three exist.
        rebuildSetupAuth();

        // Step 2: security question
        LinearLayout step2 = Ui.card(this);
        step2.addView(Ui.title(this, "Step 2 — Security question", 17, 0xFF38E1FF));
        step2.addView(Ui.text(this, "Used to recover your PIN if you forget it.", 13, 0xFF9AA8C7));
        Spinner qSp = new Spinner(this);
        // Spinner positions index LockStore.QUESTIONS; that position is what setupSecQ holds and
        // what setSecurityQA later stores.
        qSp.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, LockStore.QUESTIONS));
        qSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> ad, View vv, int pos, long id) {
                // setupSecQ already starts at 0, which matches the spinner's first item, so
                // finishing without touching the spinner stores the first question.
                setupSecQ = pos;
            }
            @Override public void onNothingSelected(AdapterView<?> ad) {}
        });
        step2.addView(qSp);
        setupSecA = new EditText(this);
        setupSecA.setHint("Type your answer (something you will remember)");
        setupSecA.setTextColor(0xFFFFFFFF); setupSecA.setHintTextColor(0xFF5E6C94);
        step2.addView(setupSecA);
        col.addView(step2);

        // Step 3: permissions
        LinearLayout step3 = Ui.card(this);
        step3.addView(Ui.title(this, "Step 3 — Permissions", 17, 0xFF38E1FF));
        step3.addView(Ui.text(this,
                "Usage Access — lets App Locker detect which app is opening (required, otherwise locking will not work).\n" +
                "Display over other apps — lets the lock screen appear above the opening app.\n" +
                "Camera — used to photograph intruders after wrong attempts.", 14, 0xFF9AA8C7));

        Button uBtn = Ui.button(this, "Grant Usage Access", 0xFF0E9BBE, 0xFF0A6E8A);
        uBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // startActivity throws when a device has no such settings screen; the catch turns
                // that into a toast instead of a crash.
                try { startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }
                catch (Exception e) { toast("Could not open Settings"); }
            }
        });
        step3.addView(uBtn);

        Button ovBtn = Ui.button(this, "Allow Display Over Other Apps", 0xFF0E9BBE, 0xFF0A6E8A);
        ovBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The package: URI opens this app's own entry on the overlay permission
                    // screen.
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) { toast("Could not open Settings"); }
            }
        });
        step3.addView(ovBtn);

        Button camBtn = Ui.button(this, "Allow Camera (Intruder Photo)", 0xFF0E9BBE, 0xFF0A6E8A);
        camBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Request code 202 marks the wizard's request. onRequestPermissionsResult only
                // toasts for it and refreshes the status line, whereas 201 from the Intruder tab
                // also turns photo capture on.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 202);
            }
        });
        step3.addView(camBtn);

        Button batBtn = Ui.button(this, "Disable Battery Optimization", 0xFF7A5C00, 0xFF4A3800);
        batBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Tries the per-app battery prompt first. If that intent cannot start, it
                    // falls back to the general optimization list, and shows a toast only if both
                    // fail.
                    Intent bi = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(bi);
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Exception e2) { toast("Could not open Settings"); }
                }
            }
        });
        step3.addView(batBtn);

        permStatus = Ui.text(this, "", 13, 0xFF9AA8C7);
        step3.addView(permStatus);
        col.addView(step3);
        // The status line is filled now; onResume refreshes it again when the user comes back from
        // a settings screen.
        refreshPermStatus();

        Button finish = Ui.button(this, "Finish & Start Protection", 0xFF2FD47E, 0xFF1A8A4E);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishSetup(); }
        });
        col.addView(finish);
        col.addView(Ui.whatsappButton(this));
    }

    /**
     * The active button gets a filled light background with dark text, and the inactive one an
     * outlined dark background with white text. Both buttons are restyled on every type change, so
     * exactly one looks active.
     */
    private void styleTypeBtn(Button b, String label, boolean active) {
        b.setText(label); b.setAllCaps(false); b.setTextSize(16);
        b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(active ? 0xFF0A1128 : 0xFFFFFFFF);
        b.setBackground(active ? Ui.bg(0xFF38E1FF, 10, this)
                : Ui.bgStroke(0xFF1A2650, 0xFF2A3A6E, 1, 10, this));
        b.setPadding(Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14));
    }

    /**
     * Replaces the input widget for the current type and resets the prompt from setupFirst. Any
     * digits typed or nodes drawn so far are lost.
     */
    private void rebuildSetupAuth() {
        setupAuthArea.removeAllViews();
        if (setupLockType == LockStore.LOCK_PIN) {
            setupDots.setVisibility(View.VISIBLE);
            // The dots are reset to zero on every rebuild, even if a first PIN is already stored.
            Ui.setDots(setupDots, 0, 6, this);
            setupMsg.setText(setupFirst == null
                    ? "Create a 4-6 digit PIN" : "Enter the PIN again to confirm");
            // The pad is capped at six digits. onProgress reports the current length to fill the
            // dots, and onComplete passes the entered PIN to onSetupPin.
            setupAuthArea.addView(Ui.pinPad(this, 6, new Ui.PinListener() {
                @Override public void onProgress(int len) { Ui.setDots(setupDots, len, 6, MainActivity.this); }
                @Override public void onComplete(String pin) { onSetupPin(pin); }
            }));
        } else {
            // Pattern mode has no dot row, so it is hidden rather than removed and can come back
            // when switching to PIN.
            setupDots.setVisibility(View.GONE);
            setupMsg.setText(setupFirst == null
                    ? "Draw a pattern (connect at least 4 dots)"
                    : "Draw the pattern again to confirm");
            // A new PatternView is created on every rebuild; this is how rebuildSetupAuthKeepMsg
            // clears a drawn pattern.
            PatternView pv = new PatternView(this);
            LinearLayout.LayoutParams pvLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 280));
            setupAuthArea.addView(pv, pvLp);
            pv.setOnPatternListener(new PatternView.OnPatternListener() {
                @Override public void onPatternProgress(int nodes) {}
                @Override public void onPatternComplete(String seq) { onSetupPattern(seq); }
            });
        }
    }

    /**
     * Works in two phases. Example: entering 1234 stores setupFirst; entering 1234 again sets
     * setupSecret to 1234; entering 1243 instead clears setupFirst, so the next entry counts as a
     * new first PIN. Only the first entry is length-checked. The second must equal it, so it has
     * the same length. A first entry of 123 is rejected with a toast and setupFirst stays null.
     */
    private void onSetupPin(String pin) {
        if (setupFirst == null) {
            if (pin.length() < 4) { toast("PIN must be at least 4 digits"); return; }
            setupFirst = pin; setupMsg.setText("Enter the PIN again to confirm");
            Ui.setDots(setupDots, 0, 6, this);
        } else {
            // setupFirst is kept after a match, so a further entry is treated as another
            // confirmation against the same PIN.
            if (pin.equals(setupFirst)) { setupSecret = pin; setupMsg.setText("PIN set successfully");
                setupMsg.setTextColor(0xFF2FD47E); }
            else { setupFirst = null; setupMsg.setText("PINs did not match — create it again");
                setupMsg.setTextColor(0xFFE5484D); }
            // The dots are cleared after every confirmation attempt, matched or not.
            Ui.setDots(setupDots, 0, 6, this);
        }
    }

    /**
     * After the first pattern, the view is rebuilt so the drawn lines disappear while the new
     * "again to confirm" prompt is kept.
     */
    private void onSetupPattern(String seq) {
        if (setupFirst == null) { setupFirst = seq; setupMsg.setText("Draw the pattern again to confirm");
            rebuildSetupAuthKeepMsg(); }
        else {
            // On a match the view is not rebuilt, so the confirmed pattern stays on screen next to
            // the success message.
            if (seq.equals(setupFirst)) { setupSecret = seq; setupMsg.setText("Pattern set successfully");
                setupMsg.setTextColor(0xFF2FD47E); }
            else { setupFirst = null; setupMsg.setText("Patterns did not match — draw it again");
                setupMsg.setTextColor(0xFFE5484D); rebuildSetupAuthKeepMsg(); }
        }
    }

    /**
     * rebuildSetupAuth overwrites the prompt from setupFirst, so its text and color are saved
     * first and restored afterwards. Without this, "Patterns did not match" would be replaced by
     * the plain "Draw a pattern" prompt in the default color.
     */
    private void rebuildSetupAuthKeepMsg() {
        String m = setupMsg.getText().toString();
        int c = setupMsg.getCurrentTextColor();
        rebuildSetupAuth();
        setupMsg.setText(m); setupMsg.setTextColor(c);
    }

    /**
     * Writes [OK] or [--] for each of the three permissions; it does nothing when no status line
     * is showing.
     */
    private void refreshPermStatus() {
        if (permStatus == null) return;
        String u = hasUsageAccess() ? "[OK]" : "[--]";
        String o = Settings.canDrawOverlays(this) ? "[OK]" : "[--]";
        // Camera is a runtime permission, checked directly. The other two are special accesses,
        // queried through app ops and Settings.
        String c = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ? "[OK]" : "[--]";
        permStatus.setText(u + " Usage Access    " + o + " Overlay    " + c + " Camera");
    }

    /**
     * Asks AppOpsManager for the usage-stats op for this app's uid and package. Only MODE_ALLOWED
     * counts, so MODE_DEFAULT and MODE_IGNORED both report no access.
     */
    private boolean hasUsageAccess() {
        AppOpsManager ops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = ops.checkOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Checks come first and nothing is saved until both pass: a confirmed secret, then an answer
     * of at least two characters after trimming. For example, " a " trims to "a" and is rejected.
     */
    private void finishSetup() {
        if (setupSecret == null) { toast("Please set a PIN or pattern first"); return; }
        String a = setupSecA.getText().toString().trim();
        if (a.length() < 2) { toast("Please answer the security question"); return; }
        // The secret goes to setPin or setPattern according to setupLockType, and the same type is
        // saved next, so the stored secret and lock type agree.
        if (setupLockType == LockStore.LOCK_PIN) store.setPin(setupSecret);
        else store.setPattern(setupSecret);
        store.setLockType(setupLockType);
        store.setSecurityQA(setupSecQ, a);
        // Photo capture is switched on whether or not camera permission has been granted.
        store.setPhotoCapture(true);

        // Default: protect only this app.
        Set<String> def = new HashSet<String>();
        // The first locked set holds only this app's own package. lockedSet is pointed at the same
        // set so the count is right before the Apps tab reloads it.
        def.add(getPackageName());
        store.setLockedPkgs(def); lockedSet = def;

        // Saving the setup flag makes enterApp go to showMain on every later start.
        store.setSetupDone(true); store.setEnabled(true);
        startGuard(); toast("App Locker is ready");

        // Missing permissions only produce a toast; the guard has already been started and the
        // main screen opens anyway.
        if (!hasUsageAccess() || !Settings.canDrawOverlays(this)) {
            toast("Please grant the permissions in the Lock tab");
        }
        showMain();
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Main UI (tabs)
    // ══════════════════════════════════════════════════════════════════════
    private void showMain() {
        // Stacks, from top to bottom, a header, the tab row, the weighted content area, a button
        // from Ui and a footer; selectTab(0) then fills the content area.
        root.removeAllViews();

        // ── Header ──────────────────────────────────────────────────────────
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackground(Ui.grad(0xFF101B45, 0xFF0A1128, 0, this));
        int hp = Ui.dp(this, 16);
        header.setPadding(hp, Ui.dp(this, 18), hp, Ui.dp(this, 12));
        header.addView(Ui.title(this, "App Locker", 24, 0xFFFFFFFF));
        header.addView(Ui.text(this, "by Jordan Reyes", 13, 0xFF38E1FF));
        // Show signed-in account if any
        String signedIn = store.getLoginEmail();
        // The signed-in line appears only for a non-empty stored email, so "continue without
        // login" shows no account line.
        if (signedIn != null && !signedIn.isEmpty()) {
            header.addView(Ui.text(this, "Signed in: " + signedIn, 12, 0xFF5E6C94));
        }
        root.addView(header);

        // ── Tab row ─────────────────────────────────────────────────────────
        LinearLayout tabRow = Ui.hrow(this);
        tabRow.setBackgroundColor(0xFF0D1530);
        tabRow.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        tabBtns = new Button[TAB_NAMES.length];
        for (int i = 0; i < TAB_NAMES.length; i++) {
            // The index is copied into a final local so each listener captures its own value; the
            // loop variable itself cannot be captured.
            final int idx = i;
            Button b = new Button(this);
            b.setText(TAB_NAMES[i]); b.setAllCaps(false); b.setTextSize(14);
            b.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
            tabRow.addView(b, tlp);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selectTab(idx); }
            });
            tabBtns[i] = b;
        }
        root.addView(tabRow);

        // ── Tab content container ───────────────────────────────────────────
        tabContent = new LinearLayout(this);
        tabContent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(tabContent, clp);

        // ── WhatsApp button ─────────────────────────────────────────────────
        root.addView(Ui.whatsappButton(this));

        // ── Footer ──────────────────────────────────────────────────────────
        TextView foot = new TextView(this);
        foot.setText("App developed by Jordan Reyes");
        foot.setTextSize(11); foot.setTextColor(0xFF5E6C94); foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 10));
        root.addView(foot);

        // The main screen always opens on the Apps tab.
        selectTab(0);
    }

    /**
     * Also acts as the refresh path: dialogs call selectTab(1) or selectTab(2) to rebuild a tab
     * from fresh store values. An index outside 0 to 3 restyles the buttons but leaves the content
     * area empty.
     */
    private void selectTab(int idx) {
        for (int i = 0; i < tabBtns.length; i++) {
            boolean a = i == idx;
            tabBtns[i].setTextColor(a ? 0xFF0A1128 : 0xFF9AA8C7);
            tabBtns[i].setBackground(Ui.bg(a ? 0xFF38E1FF : 0xFF0D1530, 10, this));
        }
        tabContent.removeAllViews();
        // Nulling permStatus before building means only the Lock tab, which sets it again, keeps a
        // live permission line for onResume and the 202 result to update.
        permStatus = null;
        switch (idx) {
            case 0: buildAppsTab(); break;
            case 1: buildLockTab(); break;
            case 2: buildIntruderTab(); break;
            case 3: buildInfoTab(); break;
        }
    }

    // ── Tab 1: Apps ─────────────────────────────────────────────────────────
    private void buildAppsTab() {
        // Reloaded from the store on every build, so the checkboxes show saved state rather than
        // an older in-memory copy.
        lockedSet = store.getLockedPkgs();

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 12);
        col.setPadding(p, p, p, p);

        appsCount = Ui.text(this, "", 14, 0xFF38E1FF);
        appsCount.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 6));
        col.addView(appsCount);

        final EditText search = new EditText(this);
        search.setHint("Search apps...");
        search.setTextColor(0xFFFFFFFF); search.setHintTextColor(0xFF5E6C94);
        search.setBackground(Ui.bgStroke(0xFF131E3E, 0xFF2A3A6E, 1, 10, this));
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        col.addView(search);

        ListView lv = new ListView(this);
        lv.setDivider(null);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        llp.setMargins(0, Ui.dp(this, 8), 0, 0);
        col.addView(lv, llp);
        tabContent.addView(col, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // A fresh adapter starts with an empty filtered list; nothing shows until filter is
        // called, either below or by the loader thread.
        appAdapter = new AppAdapter();
        lv.setAdapter(appAdapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Each text change refilters the whole app list from scratch.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                appAdapter.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        updateAppsCount();
        // The first build starts the background scan. Later builds reuse allApps and reapply the
        // search text, which is empty in a newly built field.
        if (!appsLoaded) {
            toast("Loading apps...");
            // The package query runs off the UI thread; loadApps hands its results back through
            // runOnUiThread.
            new Thread(new Runnable() { @Override public void run() { loadApps(); } }).start();
        } else appAdapter.filter(search.getText().toString());
    }

    /**
     * Runs on a worker thread. It collects launcher activities, keeps one entry per package and
     * sorts them by label, ignoring case.
     */
    private void loadApps() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        PackageManager pm = getPackageManager();
        Intent li = new Intent(Intent.ACTION_MAIN);
        li.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ri = pm.queryIntentActivities(li, 0);
        Set<String> seen = new HashSet<String>();
        for (ResolveInfo r : ri) {
            String pkg = r.activityInfo.packageName;
            // Set.add returns false for a package already seen. An app with two launcher icons
            // therefore gives one row, labelled from whichever of its activities the query
            // returned first.
            if (!seen.add(pkg)) continue;
            AppInfo ai = new AppInfo();
            ai.pkg = pkg;
            ai.label = r.loadLabel(pm).toString();
            // If the icon fails to load it stays null, and the adapter draws the system default
            // app icon instead.
            try { ai.icon = r.loadIcon(pm); } catch (Exception e) { ai.icon = null; }
            list.add(ai);
        }
        Collections.sort(list, new Comparator<AppInfo>() {
            @Override public int compare(AppInfo x, AppInfo y) {
                return x.label.compareToIgnoreCase(y.label);
            }
        });
        // allApps is swapped for a complete, already sorted list; appsLoaded is set only after
        // that.
        allApps = list; appsLoaded = true;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Filters with an empty query, so every app is listed; the adapter is null when
                // the Apps tab has never been built.
                if (appAdapter != null) appAdapter.filter("");
                // The count is of unique packages, after duplicates were dropped.
                toast(list.size() + " apps found");
            }
        });
    }

    /**
     * appsCount is null until the Apps tab is first built. The number counts every entry in
     * lockedSet, including packages that have no launcher row.
     */
    private void updateAppsCount() {
        if (appsCount != null)
            appsCount.setText(lockedSet.size() + " apps locked — tap a row to toggle");
    }

    // ── Tab 2: Lock ─────────────────────────────────────────────────────────
    private void buildLockTab() {
        // The whole tab is rebuilt through selectTab(1) after most changes, so each build reads
        // current values straight from the store.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, p, p, p);
        sv.addView(col);
        tabContent.addView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Protection ON/OFF switch
        LinearLayout protCard = Ui.card(this);
        LinearLayout prow = Ui.hrow(this);
        prow.addView(Ui.title(this, "Protection", 17, 0xFFFFFFFF),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The checked state is set before the listener is attached, so showing the tab never calls
        // setEnabled or starts or stops the service.
        Switch prot = new Switch(this); prot.setChecked(store.isEnabled());
        prot.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                // The flag is saved first, then the service is started or stopped to match it.
                store.setEnabled(on); if (on) startGuard(); else stopGuard();
                toast(on ? "Protection is ON" : "Protection is OFF");
            }
        });
        prow.addView(prot);
        protCard.addView(prow);
        protCard.addView(Ui.text(this, "When OFF, no app will be locked.", 13, 0xFF9AA8C7));
        col.addView(protCard);

        // Lock type + actions
        LinearLayout lockCard = Ui.card(this);
        lockCard.addView(Ui.title(this, "Lock Settings", 17, 0xFF38E1FF));
        // Any lock type other than LOCK_PIN is shown as Pattern.
        String typeName = store.getLockType() == LockStore.LOCK_PIN ? "PIN" : "Pattern";
        lockCard.addView(Ui.text(this, "Current lock type:  " + typeName, 15, 0xFFFFFFFF));

        Button swBtn = Ui.button(this, "Switch to " +
                (store.getLockType() == LockStore.LOCK_PIN ? "Pattern" : "PIN"), 0xFF1A2650, 0xFF1A2650);
        swBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the set dialog for the other type. That dialog saves both the secret and
                // the type only after a confirmed entry, so cancelling keeps the current lock.
                if (store.getLockType() == LockStore.LOCK_PIN) showSetPatternDialog(true);
                else showSetPinDialog(true);
            }
        });
        lockCard.addView(swBtn);

        Button chBtn = Ui.button(this, "Change " + typeName, 0xFF0E9BBE, 0xFF0A6E8A);
        chBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (store.getLockType() == LockStore.LOCK_PIN) showChangePinDialog();
                else showChangePatternDialog();
            }
        });
        lockCard.addView(chBtn);
        col.addView(lockCard);

        // Security question
        LinearLayout qCard = Ui.card(this);
        qCard.addView(Ui.title(this, "Security Question", 17, 0xFF38E1FF));
        // The stored question index is used directly as a position in LockStore.QUESTIONS.
        qCard.addView(Ui.text(this, store.hasSecurityQA()
                ? "Set: " + LockStore.QUESTIONS[store.getSecurityQ()] : "Not set", 14, 0xFFFFFFFF));
        Button qBtn = Ui.button(this, "Set / Change Security Question", 0xFF1A2650, 0xFF1A2650);
        qBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showSecurityQADialog(); }
        });
        qCard.addView(qBtn);
        col.addView(qCard);

        // Grace period
        LinearLayout gCard = Ui.card(this);
        gCard.addView(Ui.title(this, "Re-lock Delay", 17, 0xFF38E1FF));
        gCard.addView(Ui.text(this, "How long an app stays unlocked after you open it (without asking for the PIN again):", 13, 0xFF9AA8C7));
        LinearLayout gRow = Ui.hrow(this);
        // Only 1, 2 and 5 minutes are offered; a stored value that is none of these leaves every
        // button unhighlighted.
        int[] choices = {1, 2, 5};
        for (final int m : choices) {
            Button b = new Button(this); b.setText(m + " min"); b.setAllCaps(false);
            b.setTypeface(null, Typeface.BOLD);
            boolean sel = store.getGraceMinutes() == m;
            b.setTextColor(sel ? 0xFF0A1128 : 0xFFFFFFFF);
            b.setBackground(sel ? Ui.bg(0xFF38E1FF, 10, this)
                    : Ui.bgStroke(0xFF1A2650, 0xFF2A3A6E, 1, 10, this));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            blp.setMargins(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), 0);
            gRow.addView(b, blp);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    store.setGraceMinutes(m); toast("Re-lock delay: " + m + " min");
                    // Rebuilding the tab moves the highlight to the button just chosen.
                    buildLockTabRefresh();
                }
            });
        }
        gCard.addView(gRow);
        col.addView(gCard);

        // Permissions
        LinearLayout pCard = Ui.card(this);
        pCard.addView(Ui.title(this, "Permissions", 17, 0xFF38E1FF));
        // Reassigned here so onResume and the 202 permission result update this tab's line.
        permStatus = Ui.text(this, "", 13, 0xFF9AA8C7);
        pCard.addView(permStatus);
        Button uBtn = Ui.button(this, "Usage Access Settings", 0xFF1A2650, 0xFF1A2650);
        uBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }
                catch (Exception e) { toast("Could not open Settings"); }
            }
        });
        pCard.addView(uBtn);
        Button ovBtn = Ui.button(this, "Display Over Other Apps", 0xFF1A2650, 0xFF1A2650);
        ovBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) { toast("Could not open Settings"); }
            }
        });
        pCard.addView(ovBtn);
        col.addView(pCard);
        refreshPermStatus();
    }

    /**
     * Goes through selectTab rather than calling buildLockTab directly. selectTab clears the old
     * content first, while buildLockTab alone would add a second copy of the tab below the first.
     */
    private void buildLockTabRefresh() { selectTab(1); }

    // ── Tab 3: Intruder ─────────────────────────────────────────────────────
    private void buildIntruderTab() {
        // Shows the photo-capture switch and the stored attempt log, newest order as returned by
        // the store; Clear empties the log and rebuilds this tab.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, p, p, p);
        sv.addView(col);
        tabContent.addView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Switch
        LinearLayout c = Ui.card(this);
        LinearLayout row = Ui.hrow(this);
        row.addView(Ui.title(this, "Intruder Photo", 17, 0xFFFFFFFF),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // As with the protection switch, the state is set before the listener exists, so the
        // initial value is not written back.
        final Switch pic = new Switch(this); pic.setChecked(store.isPhotoCapture());
        pic.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                // Turning the switch on without camera permission requests it with code 201 and
                // resets the switch. That setChecked(false) re-enters this listener with on false,
                // which saves capture off and toasts OFF before the return. A later grant turns
                // capture on and rebuilds the tab.
                if (on && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 201);
                    pic.setChecked(false); return;
                }
                store.setPhotoCapture(on);
                toast(on ? "Intruder photo is ON" : "Intruder photo is OFF");
            }
        });
        row.addView(pic);
        c.addView(row);
        c.addView(Ui.text(this,
                "After every 3 wrong attempts, the front camera takes a photo of the intruder. " +
                "The time and the app name are always recorded, even if the photo cannot be taken.",
                13, 0xFF9AA8C7));
        col.addView(c);

        // Log
        LinearLayout lc = Ui.card(this);
        LinearLayout hr = Ui.hrow(this);
        hr.addView(Ui.title(this, "Attempt Log", 17, 0xFF38E1FF),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button clr = new Button(this); clr.setText("Clear"); clr.setAllCaps(false);
        clr.setTextColor(0xFFFFFFFF); clr.setBackground(Ui.bg(0xFFB71C1C, 8, this));
        clr.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Clear log?").setMessage("All intruder entries will be deleted.")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Rebuilding the tab after clearing shows the empty-log message.
                                store.clearIntruderLog(); selectTab(2);
                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        });
        hr.addView(clr);
        lc.addView(hr);

        List<LockStore.IntruderEntry> log = store.getIntruderLog();
        if (log.isEmpty()) {
            lc.addView(Ui.text(this, "No wrong attempts recorded yet.", 14, 0xFF9AA8C7));
        } else {
            // Formats as day, short month name and year, then 12-hour time with an AM/PM marker,
            // in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
            for (final LockStore.IntruderEntry e : log) {
                LinearLayout entryRow = Ui.hrow(this);
                entryRow.setBackground(Ui.bgStroke(0xFF1A2650, 0xFF2A3A6E, 1, 10, this));
                entryRow.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
                LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                elp.setMargins(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
                entryRow.setLayoutParams(elp);

                ImageView iv = new ImageView(this);
                // A photo is shown only when the path is non-empty and the file still exists;
                // otherwise the camera icon stands in.
                boolean hasPhoto = e.photoPath != null && !e.photoPath.isEmpty()
                        && new File(e.photoPath).exists();
                if (hasPhoto) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // inSampleSize 4 decodes at a quarter of the width and height, or one
                        // sixteenth of the pixels. For example, 1920x1080 becomes 480x270, enough
                        // for a 56 dp thumbnail.
                        opts.inSampleSize = 4;
                        Bitmap bmp = BitmapFactory.decodeFile(e.photoPath, opts);
                        // decodeFile returns null for a file it cannot read as an image; the
                        // camera icon is used then.
                        if (bmp != null) iv.setImageBitmap(bmp);
                        else iv.setImageResource(android.R.drawable.ic_menu_camera);
                    } catch (Exception ex) { iv.setImageResource(android.R.drawable.ic_menu_camera); }
                } else {
                    iv.setImageResource(android.R.drawable.ic_menu_camera);
                }
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                        Ui.dp(this, 56), Ui.dp(this, 56));
                ilp.setMargins(0, 0, Ui.dp(this, 12), 0);
                entryRow.addView(iv, ilp);

                LinearLayout info = new LinearLayout(this);
                info.setOrientation(LinearLayout.VERTICAL);
                // appLabelOf falls back to the package name, so entries for apps no longer
                // installed still get a title.
                info.addView(Ui.title(this, appLabelOf(e.pkg), 15, 0xFFFFFFFF));
                // e.ts is read as milliseconds since the epoch, as Date(long) expects.
                info.addView(Ui.text(this, sdf.format(new Date(e.ts)) +
                        "  •  " + e.attempts + " wrong attempts" +
                        (hasPhoto ? "  •  photo saved" : ""), 12, 0xFF9AA8C7));
                entryRow.addView(info);
                lc.addView(entryRow);
            }
        }
        col.addView(lc);
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed; the
     * catch then returns the raw package name.
     */
    private String appLabelOf(String pkg) {
        try {
            return getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) { return pkg; }
    }

    // ── Tab 4: Info ─────────────────────────────────────────────────────────
    private void buildInfoTab() {
        // The tab shows fixed explanatory text, the stored account email with a sign-out button,
        // and support and about cards.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, p, p, p);
        sv.addView(col);
        tabContent.addView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout c = Ui.card(this);
        c.addView(Ui.title(this, "How App Locker Works", 18, 0xFF38E1FF));
        c.addView(Ui.text(this,
                "What it can do:\n" +
                "• Lock any installed app with a PIN or pattern\n" +
                "• Log the time and app name of wrong attempts\n" +
                "• Take a front-camera photo after 3 wrong attempts\n" +
                "• Reset a forgotten PIN with your security question\n\n" +
                "Please note:\n" +
                "• This is not a system app, so it cannot hide its own icon from the launcher. " +
                "No third-party locker can fully hide its icon.\n" +
                "• Keep \"Protect App Locker itself\" enabled so the settings cannot be opened without the PIN.\n" +
                "• Some phones stop background services to save battery — add App Locker " +
                "to the \"Don't optimize\" list.\n" +
                "• In safe mode any third-party locker can be bypassed — this is a limit " +
                "of all non-system lockers.\n" +
                "• Your PIN and pattern are stored only on this phone (salted hash) — " +
                "nothing is uploaded.", 14, 0xFFFFFFFF));
        col.addView(c);

        // Account / sign-out
        LinearLayout ac = Ui.card(this);
        ac.addView(Ui.title(this, "Account", 17, 0xFF38E1FF));
        String email = store.getLoginEmail();
        ac.addView(Ui.text(this, email != null && !email.isEmpty()
                ? "Signed in as: " + email : "Not signed in", 14, 0xFFFFFFFF));
        Button so = Ui.button(this, "Sign Out", 0xFF1A2650, 0xFF1A2650);
        so.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Sign out?")
                        .setMessage("You will need to sign in again the next time you open App Locker.")
                        .setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Errors from the auth sign-out are ignored, so the local login
                                // state is still cleared below.
                                try { AuthHelper.signOut(MainActivity.this); } catch (Exception ignore) {}
                                store.clearLogin();
                                LoginUI.dismissActive();
                                // Reruns startup on the same activity: super.onCreate, a new store
                                // and root, then the login check. clearLogin makes that check
                                // fail, so the login screen appears.
                                onCreate(null);   // back to the login screen
                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        });
        ac.addView(so);
        col.addView(ac);

        // Support
        LinearLayout tc = Ui.card(this);
        tc.addView(Ui.title(this, "Support", 17, 0xFF38E1FF));
        tc.addView(Ui.text(this,
                "If you have any problem or want more apps, contact us on WhatsApp using the button below.",
                14, 0xFF9AA8C7));
        col.addView(tc);

        LinearLayout about = Ui.card(this);
        about.addView(Ui.title(this, "About", 17, 0xFF38E1FF));
        about.addView(Ui.text(this,
                "App Locker v2.0\nApp developed by Jordan Reyes\n" +
                "100% local — your data stays on your phone.", 14, 0xFF9AA8C7));
        col.addView(about);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Dialogs
    // ══════════════════════════════════════════════════════════════════════
    private void showSetPinDialog(final boolean fromLockTab) {
        // One-element arrays let the anonymous listener change the first entry and reach the
        // dialog, which exists only after show returns below.
        final String[] first = {null};
        final TextView msg = new TextView(this);
        final LinearLayout dots = new LinearLayout(this);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); c.setPadding(p, p, p, p);
        msg.setText("Enter new PIN (4-6 digits)"); msg.setTextColor(0xFFFFFFFF); msg.setGravity(Gravity.CENTER);
        c.addView(msg); c.addView(dots); Ui.setDots(dots, 0, 6, this);
        final AlertDialog[] dlg = new AlertDialog[1];
        c.addView(Ui.pinPad(this, 6, new Ui.PinListener() {
            @Override public void onProgress(int len) { Ui.setDots(dots, len, 6, MainActivity.this); }
            @Override public void onComplete(String pin) {
                if (first[0] == null) {
                    // A short first entry is rejected and first[0] stays null, so the next entry
                    // is again taken as a new PIN.
                    if (pin.length() < 4) { msg.setText("PIN must be at least 4 digits"); return; }
                    first[0] = pin; msg.setText("Confirm new PIN");
                } else {
                    if (pin.equals(first[0])) {
                        // The PIN and the lock type are saved together, so a confirmed switch can
                        // never leave the type pointing at the old secret.
                        store.setPin(pin); store.setLockType(LockStore.LOCK_PIN);
                        toast("Lock type changed to PIN");
                        if (dlg[0] != null) dlg[0].dismiss();
                        // Rebuilding the Lock tab updates the type label and the Switch and Change
                        // button captions.
                        selectTab(1);
                    } else { first[0] = null; msg.setText("PINs did not match — enter again"); }
                }
                Ui.setDots(dots, 0, 6, MainActivity.this);
            }
        }));
        // dlg[0] is filled only after show; the listener checks for null before dismissing.
        dlg[0] = new AlertDialog.Builder(this).setTitle("Set PIN").setView(c)
                .setNegativeButton("Cancel", null).show();
    }

    private void showSetPatternDialog(final boolean fromLockTab) {
        final String[] first = {null};
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); c.setPadding(p, p, p, p);
        final TextView msg = Ui.text(this, "Draw new pattern (minimum 4 dots)", 15, 0xFFFFFFFF);
        msg.setGravity(Gravity.CENTER); c.addView(msg);
        final PatternView pv = new PatternView(this);
        c.addView(pv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 280)));
        final AlertDialog[] dlg = new AlertDialog[1];
        pv.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override public void onPatternProgress(int nodes) {}
            @Override public void onPatternComplete(String seq) {
                // After the first pattern the view is cleared for the confirmation draw; on a
                // mismatch, showError is called and the next pattern starts over as a first entry.
                if (first[0] == null) { first[0] = seq; msg.setText("Draw again to confirm"); pv.clear(); }
                else {
                    if (seq.equals(first[0])) {
                        // The pattern and the lock type are saved together, and then the Lock tab
                        // is rebuilt with the new type.
                        store.setPattern(seq); store.setLockType(LockStore.LOCK_PATTERN);
                        toast("Lock type changed to Pattern");
                        if (dlg[0] != null) dlg[0].dismiss();
                        selectTab(1);
                    } else { first[0] = null; msg.setText("Patterns did not match — draw again"); pv.showError(); }
                }
            }
        });
        dlg[0] = new AlertDialog.Builder(this).setTitle("Set Pattern").setView(c)
                .setNegativeButton("Cancel", null).show();
    }

    private void showChangePinDialog() {
        // stage goes 0 (check the current PIN), 1 (new PIN of at least 4 digits), 2 (confirm). A
        // mismatch at stage 2 returns to stage 1, so the current PIN is not asked for again.
        final int[] stage = {0}; final String[] first = {null};
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); c.setPadding(p, p, p, p);
        final TextView msg = new TextView(this);
        msg.setText("Enter current PIN"); msg.setTextColor(0xFFFFFFFF); msg.setGravity(Gravity.CENTER);
        c.addView(msg);
        final LinearLayout dots = new LinearLayout(this);
        dots.setOrientation(LinearLayout.HORIZONTAL); dots.setGravity(Gravity.CENTER);
        c.addView(dots); Ui.setDots(dots, 0, 6, this);
        final AlertDialog[] dlg = new AlertDialog[1];
        c.addView(Ui.pinPad(this, 6, new Ui.PinListener() {
            @Override public void onProgress(int len) { Ui.setDots(dots, len, 6, MainActivity.this); }
            @Override public void onComplete(String pin) {
                if (stage[0] == 0) {
                    // A wrong current PIN keeps the dialog at stage 0 with a short vibration;
                    // store.checkPin decides what counts as correct.
                    if (store.checkPin(pin)) { stage[0] = 1; msg.setText("Enter new PIN (4-6 digits)"); }
                    else { msg.setText("Wrong PIN — try again"); vibrateTick(); }
                } else if (stage[0] == 1) {
                    if (pin.length() < 4) { msg.setText("PIN must be at least 4 digits"); return; }
                    first[0] = pin; stage[0] = 2; msg.setText("Confirm new PIN");
                } else {
                    // Only the secret changes; the lock type stays PIN, so the Lock tab is not
                    // rebuilt.
                    if (pin.equals(first[0])) { store.setPin(pin); toast("PIN changed");
                        if (dlg[0] != null) dlg[0].dismiss(); }
                    else { stage[0] = 1; first[0] = null; msg.setText("PINs did not match — enter the new PIN"); }
                }
                Ui.setDots(dots, 0, 6, MainActivity.this);
            }
        }));
        dlg[0] = new AlertDialog.Builder(this).setTitle("Change PIN").setView(c)
                .setNegativeButton("Cancel", null).show();
    }

    private void showChangePatternDialog() {
        // Same three stages as the PIN change, checked with store.checkPattern. The new pattern
        // has no length check here.
        final int[] stage = {0}; final String[] first = {null};
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); c.setPadding(p, p, p, p);
        final TextView msg = Ui.text(this, "Draw current pattern", 15, 0xFFFFFFFF);
        msg.setGravity(Gravity.CENTER); c.addView(msg);
        final PatternView pv = new PatternView(this);
        c.addView(pv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 280)));
        final AlertDialog[] dlg = new AlertDialog[1];
        pv.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override public void onPatternProgress(int nodes) {}
            @Override public void onPatternComplete(String seq) {
                if (stage[0] == 0) {
                    // A correct current pattern clears the view for the new pattern; a wrong one
                    // shows the error state and vibrates, staying at stage 0.
                    if (store.checkPattern(seq)) { stage[0] = 1; msg.setText("Draw new pattern"); pv.clear(); }
                    else { msg.setText("Wrong pattern — try again"); pv.showError(); vibrateTick(); }
                } else if (stage[0] == 1) {
                    first[0] = seq; stage[0] = 2; msg.setText("Draw again to confirm"); pv.clear();
                } else {
                    // Only the pattern is saved; the lock type is already pattern.
                    if (seq.equals(first[0])) { store.setPattern(seq); toast("Pattern changed");
                        if (dlg[0] != null) dlg[0].dismiss(); }
                    else { stage[0] = 1; first[0] = null; msg.setText("Patterns did not match — draw the new pattern"); pv.showError(); }
                }
            }
        });
        dlg[0] = new AlertDialog.Builder(this).setTitle("Change Pattern").setView(c)
                .setNegativeButton("Cancel", null).show();
    }

    private void showSecurityQADialog() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16); c.setPadding(p, p, p, p);
        final Spinner sp = new Spinner(this);
        sp.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, LockStore.QUESTIONS));
        // The spinner starts on the stored question, but the answer field starts empty, so saving
        // always needs the answer typed again.
        sp.setSelection(store.getSecurityQ());
        c.addView(sp);
        final EditText ans = new EditText(this); ans.setHint("Type your answer");
        ans.setTextColor(0xFFFFFFFF); ans.setHintTextColor(0xFF5E6C94);
        c.addView(ans);
        new AlertDialog.Builder(this).setTitle("Security Question").setView(c)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        String a = ans.getText().toString().trim();
                        // An AlertDialog button dismisses the dialog by default, so a rejected
                        // short answer still closes it and the dialog must be reopened.
                        if (a.length() < 2) { toast("Please type your answer"); return; }
                        store.setSecurityQA(sp.getSelectedItemPosition(), a);
                        // The Lock tab is rebuilt so its card shows the newly saved question.
                        toast("Security question saved"); selectTab(1);
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Service + helpers
    // ══════════════════════════════════════════════════════════════════════
    private void startGuard() {
        // startForegroundService failures, such as the service being unavailable, become a toast
        // with the exception message.
        Intent i = new Intent(this, AppLockService.class);
        try { startForegroundService(i); }
        catch (Exception e) { toast("Could not start service: " + e.getMessage()); }
    }

    private void stopGuard() {
        // A failure to stop the service is ignored; the stored enabled flag was already saved
        // before this call.
        try { stopService(new Intent(this, AppLockService.class)); } catch (Exception e) {}
    }

    private void vibrateTick() {
        // A 120 ms one-shot at amplitude 150, on VibrationEffect's 1 to 255 scale. Any failure,
        // such as having no vibrator service, is ignored.
        try { ((Vibrator) getSystemService(VIBRATOR_SERVICE))
                .vibrate(VibrationEffect.createOneShot(120, 150)); } catch (Exception e) {}
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
        super.onRequestPermissionsResult(reqCode, perms, results);
        if (reqCode == 201) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                store.setPhotoCapture(true); toast("Camera allowed — intruder photo is ON");
                // tabContent is non-null only once the main screen exists. Rebuilding the Intruder
                // tab then shows the switch as on.
                if (tabContent != null) selectTab(2);
            } else toast("Camera permission denied — intruder photo is OFF");
        } else if (reqCode == 202) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                toast("Camera allowed");
            else toast("Camera permission denied");
            // Refreshes the camera mark while the wizard or Lock tab line is showing.
            if (permStatus != null) refreshPermStatus();
        }
    }

    // ── App list adapter ────────────────────────────────────────────────────
    private static class AppInfo {
        String pkg;
        String label;
        Drawable icon;
    }

    /**
     * Shows the subset of allApps matching the search text; each row's checkbox edits lockedSet
     * and saves it at once.
     */
    private class AppAdapter extends BaseAdapter {
        private List<AppInfo> filtered = new ArrayList<AppInfo>();

        void filter(String query) {
            filtered.clear();
            // Trims and lowercases with Locale.US, so matching does not depend on the device
            // language. For example, " Cam " becomes "cam" and matches a label "Camera" or any
            // package name containing "cam".
            String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
            for (AppInfo ai : allApps) {
                if (q.isEmpty()
                        || ai.label.toLowerCase(Locale.US).contains(q)
                        || ai.pkg.toLowerCase(Locale.US).contains(q)) {
                    filtered.add(ai);
                }
            }
            // Tells the ListView to redraw from the new filtered list.
            notifyDataSetChanged();
        }

        @Override public int getCount() { return filtered.size(); }
        @Override public Object getItem(int i) { return filtered.get(i); }
        /**
         * The position is used as the id, so ids shift whenever the filter changes.
         */
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View cv, ViewGroup parent) {
            // convertView is not reused; a new row is built on every call.
            final AppInfo ai = filtered.get(i);
            LinearLayout row = Ui.hrow(MainActivity.this);
            row.setBackground(Ui.bgStroke(0xFF131E3E, 0xFF2A3A6E, 1, 10, MainActivity.this));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, Ui.dp(MainActivity.this, 4),
                    0, Ui.dp(MainActivity.this, 4));
            row.setLayoutParams(rlp);
            row.setPadding(Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 8),
                    Ui.dp(MainActivity.this, 10), Ui.dp(MainActivity.this, 8));

            // App icon
            ImageView iconView = new ImageView(MainActivity.this);
            if (ai.icon != null) iconView.setImageDrawable(ai.icon);
            else iconView.setImageResource(android.R.drawable.sym_def_app_icon);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    Ui.dp(MainActivity.this, 46), Ui.dp(MainActivity.this, 46));
            ilp.setMargins(0, 0, Ui.dp(MainActivity.this, 12), 0);
            row.addView(iconView, ilp);

            // Label + package
            LinearLayout info = new LinearLayout(MainActivity.this);
            info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams ipLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            TextView title = Ui.title(MainActivity.this, ai.label, 15, 0xFFFFFFFF);
            TextView sub = Ui.text(MainActivity.this, ai.pkg, 11, 0xFF5E6C94);
            info.addView(title); info.addView(sub);
            row.addView(info, ipLp);

            // Locked checkbox
            final CheckBox cb = new CheckBox(MainActivity.this);
            // The initial state is set before the listener is attached, so binding a row never
            // writes to the store.
            cb.setChecked(lockedSet.contains(ai.pkg));
            cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                    if (on) lockedSet.add(ai.pkg); else lockedSet.remove(ai.pkg);
                    // The whole set is saved on every toggle, then the count line is updated from
                    // it.
                    store.setLockedPkgs(lockedSet);
                    updateAppsCount();
                }
            });
            row.addView(cb);

            row.setOnClickListener(new View.OnClickListener() {
                // A tap anywhere on the row toggles the checkbox, which fires the listener above
                // exactly as a direct tap on the box would.
                @Override public void onClick(View v) { cb.toggle(); }
            });
            return row;
        }
    }

}
