/*
 * Shows a blocking, full-screen login dialog built entirely in code and reports the outcome to a
 * LoginListener. showMandatoryLogin initialises AuthHelper and passes an already signed-in user
 * straight through. Otherwise it builds the dialog, and any failure falls back to
 * onContinueWithoutLogin. The sign-in button only starts AuthHelper's flow; the user reaches
 * onLoginSuccess only when the host passes its request code and result Intent to
 * onLoginActivityResult. The dialog and listener on screen are held in static fields so that later
 * call can find them, and a successful sign-in or dismissActive clears both.
 */
package com.solnotro.applocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;

/**
 * Full-screen, centered login dialog.
 * - The Google sign-in button is only shown when Auth is available;
 *   otherwise the user gets a note and a "Continue" button.
 */
public class LoginUI {

    /**
     * Opaque ARGB colours (top byte 0xFF) shared by the dialog views and makeButton.
     */
    private static final int BG    = 0xFF0A1128;
    private static final int CARD  = 0xFF131E3E;
    private static final int CYAN  = 0xFF38E1FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFF9AA8C7;

    /**
     * onLoginSuccess receives the signed-in user; onContinueWithoutLogin is used when the dialog
     * cannot be built, the availability check throws, or the user presses Continue.
     */
    public interface LoginListener {
        void onLoginSuccess(FirebaseUser user);
        void onContinueWithoutLogin();
    }

    /**
     * Written by showLoginDialog after the dialog is shown and read by onLoginActivityResult. Only
     * one pair is held, so a later showLoginDialog overwrites the references to an earlier dialog.
     */
    private static Dialog activeDialog = null;
    private static LoginListener activeListener = null;

    /**
     * Converts dp to pixels using the screen density, and the int cast truncates. For example, 12
     * dp at density 2.625 gives 31.5, which becomes 31 px.
     */
    private static int dp(Activity a, int d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                a.getResources().getDisplayMetrics());
    }

    /**
     * Exceptions from init and from the signed-in check are swallowed, so either failure still
     * leads to the dialog path as if the user were signed out.
     */
    public static void showMandatoryLogin(final Activity activity, final LoginListener listener) {
        // Always make sure Auth is initialised before anything else
        try { AuthHelper.init(activity); } catch (Exception ignored) {}

        // Already signed in -> pass straight through
        try {
            if (AuthHelper.isSignedIn()) {
                if (listener != null) listener.onLoginSuccess(AuthHelper.getCurrentUser());
                return;
            }
        } catch (Exception ignored) {}

        try {
            showLoginDialog(activity, listener);
        } catch (Exception e) {
            Log.e("LoginUI", "Login dialog failed, continuing", e);
            if (listener != null) listener.onContinueWithoutLogin();
        }
    }

    /**
     * The availability check decides which controls are shown: online gives a sign-in button,
     * offline gives an informational note plus Continue.
     */
    private static void showLoginDialog(final Activity activity, final LoginListener listener) {
        boolean online;
        try {
            // If this check throws, no dialog is shown and the listener is told to continue
            // without login.
            online = AuthHelper.isAuthAvailable();
        } catch (Exception e) {
            if (listener != null) listener.onContinueWithoutLogin();
            return;
        }

        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // With cancel disabled, Back cannot close the dialog. It closes only through Continue, a
        // successful sign-in result, or dismissActive.
        dialog.setCancelable(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(BG);
        int p = dp(activity, 32);
        root.setPadding(p, p, p, p);

        // A single emoji on an oval drawable with a card fill and a 2 dp cyan border. The equal
        // 104x104 dp size makes the oval a circle.
        TextView icon = new TextView(activity);
        icon.setText("\uD83D\uDD12");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable cd = new GradientDrawable();
        cd.setShape(GradientDrawable.OVAL);
        cd.setColor(CARD);
        cd.setStroke(dp(activity, 2), CYAN);
        icon.setBackground(cd);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(dp(activity, 104), dp(activity, 104));
        il.bottomMargin = dp(activity, 24);
        root.addView(icon, il);

        TextView title = new TextView(activity);
        title.setText("Welcome to App Locker");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setTextColor(WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = new TextView(activity);
        // The subtitle wording follows the same online flag that chooses the buttons below.
        sub.setText(online ? "Sign in with your Gmail account to continue"
                           : "Secure your apps with a PIN or pattern lock");
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sub.setTextColor(MUTED);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sl.topMargin = dp(activity, 10);
        sl.bottomMargin = dp(activity, 32);
        root.addView(sub, sl);

        if (online) {
            // The click only starts the sign-in flow, and the dialog stays open until
            // onLoginActivityResult reports success.
            Button signInBtn = makeButton(activity, "Sign in with Google", true);
            signInBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { doSignIn(activity, dialog, listener); }
            });
            root.addView(signInBtn);
        } else {
            // Auth not available: the Google button is hidden.
            // Show an informational note and a single action that
            // lets the user continue using the app.
            TextView note = new TextView(activity);
            note.setText("Google sign-in is being set up and will be required soon.");
            note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            note.setTextColor(MUTED);
            note.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            nl.bottomMargin = dp(activity, 16);
            root.addView(note, nl);

            Button continueBtn = makeButton(activity, "Continue", true);
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The dismiss is guarded so a failure there still reaches the listener. The
                    // static references are left as they are on this path.
                    try { dialog.dismiss(); } catch (Exception ignored) {}
                    if (listener != null) listener.onContinueWithoutLogin();
                }
            });
            root.addView(continueBtn);
        }

        TextView foot = new TextView(activity);
        foot.setText("Your data stays private and secure");
        foot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        foot.setTextColor(MUTED);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fl.topMargin = dp(activity, 24);
        root.addView(foot, fl);

        // The statics are assigned only after show returns. If show throws, they keep their
        // previous values and showMandatoryLogin's catch reports continue-without-login.
        dialog.setContentView(root);
        dialog.show();
        activeDialog = dialog;
        activeListener = listener;
    }

    /**
     * The primary style uses a left-to-right cyan gradient with dark text; the other style uses a
     * card fill with a 1 dp outline and white text. Corners are rounded by 12 dp, and padding is
     * 24 dp horizontally and 14 dp vertically.
     */
    private static Button makeButton(Activity a, String label, boolean primary) {
        Button b = new Button(a);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(null, Typeface.BOLD);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(a, 12));
        if (primary) {
            gd.setColors(new int[]{0xFF38E1FF, 0xFF0E9BBE});
            gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            b.setTextColor(0xFF0A1128);
        } else {
            gd.setColor(CARD);
            gd.setStroke(dp(a, 1), 0xFF2A3A6E);
            b.setTextColor(WHITE);
        }
        b.setBackground(gd);
        int bp = dp(a, 14);
        b.setPadding(dp(a, 24), bp, dp(a, 24), bp);
        // Buttons span the padded width of the root.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        b.setLayoutParams(blp);
        return b;
    }

    /**
     * Shows a short toast and hands off to AuthHelper.startSignIn. The outcome arrives later
     * through onLoginActivityResult, not here.
     */
    private static void doSignIn(final Activity activity, final Dialog dialog,
                                 final LoginListener listener) {
        Toast.makeText(activity, "Opening Google sign-in...", Toast.LENGTH_SHORT).show();
        AuthHelper.startSignIn(activity);
    }

    /**
     * Returns whatever handleSignInResult returns. The statics are copied into locals first, so
     * the callback acts on the dialog and listener that were active when this call was made.
     */
    public static boolean onLoginActivityResult(Activity activity, int requestCode, Intent data) {
        final Dialog dialog = activeDialog;
        final LoginListener listener = activeListener;
        return AuthHelper.handleSignInResult(requestCode, data,
                new AuthHelper.AuthCallback() {
                    @Override public void onSuccess(FirebaseUser user) {
                        try { if (dialog != null) dialog.dismiss(); } catch (Exception ignored) {}
                        // Both references are cleared, so neither outlives the sign-in.
                        activeDialog = null;
                        activeListener = null;
                        if (listener != null) listener.onLoginSuccess(user);
                    }
                    // On error the dialog and statics stay in place, so the user can press the
                    // sign-in button again.
                    @Override public void onError(String error) {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Dismisses the tracked dialog, if any, without notifying the listener, and forgets both
     * references.
     */
    public static void dismissActive() {
        try { if (activeDialog != null) activeDialog.dismiss(); } catch (Exception ignored) {}
        activeDialog = null;
        activeListener = null;
    }
}
