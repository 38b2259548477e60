/*
 * Builds every screen's views in code: sizes in dp, text labels, rows, cards, gradient buttons,
 * rounded or outlined backgrounds, a row of progress dots, a PIN keypad and a support chat button.
 * Every size passes through dp, so layouts scale with screen density, and the rounded backgrounds
 * all come from bg, bgStroke or grad. The keypad keeps its typed digits in a builder shared by its
 * key listeners and reports through PinListener: onProgress after each change, then onComplete
 * with the whole entry on OK. A caller can pass each onProgress count to setDots to light one dot
 * per digit.
 */
package com.solnotro.applocker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Small view toolkit shared by every screen: all views are built in code. */
public final class Ui {

    /** Support line for the WhatsApp button (a number from the range reserved for fiction). */
    static final String SUPPORT_NUMBER = "447700900123";

    /**
     * Static helpers only; the private constructor stops the class from being instantiated.
     */
    private Ui() {}

    /**
     * Scales density-independent pixels by the display density, and the int cast then truncates:
     * 16 dp is 32 px at density 2.0 and 24 px at 1.5, while 7 dp at 1.5 (10.5) becomes 10.
     */
    public static int dp(Context c, int d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                c.getResources().getDisplayMetrics());
    }

    public static TextView text(Context c, String s, int sp, int colour) {
        TextView t = new TextView(c);
        t.setText(s);
        // Size is in sp, so it follows the user's font scale as well as the density.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(colour);
        return t;
    }

    public static TextView title(Context c, String s, int sp, int colour) {
        TextView t = text(c, s, sp, colour);
        // A null family keeps the default typeface and only switches it to bold.
        t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    public static LinearLayout hrow(Context c) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically, so keys and labels of different heights line up.
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public static LinearLayout card(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card is full width with 16 dp padding on every side, and its 8 dp margins above and
        // below keep a gap between stacked cards; these LinearLayout params only take effect
        // inside a LinearLayout parent.
        card.setBackground(bg(0xFF131E3E, 14, c));
        int p = dp(c, 16);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(c, 8), 0, dp(c, 8));
        card.setLayoutParams(lp);
        return card;
    }

    public static Button button(Context c, String label, int colourFrom, int colourTo) {
        Button b = new Button(c);
        b.setText(label);
        // Turning all-caps off keeps the label exactly as written, with a left-to-right gradient
        // background and 12 dp corners.
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(0xFFFFFFFF);
        b.setBackground(grad(colourFrom, colourTo, 12, c));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // whatsappButton later casts these params back to LinearLayout.LayoutParams, so they must
        // stay of that type.
        lp.topMargin = dp(c, 10);
        b.setLayoutParams(lp);
        return b;
    }

    public static Drawable bg(int colour, int radiusDp, Context c) {
        // The result is declared as Drawable but is a GradientDrawable, and bgStroke casts it back
        // on that basis.
        GradientDrawable d = new GradientDrawable();
        d.setColor(colour);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static Drawable bgStroke(int fill, int stroke, int strokeDp, int radiusDp, Context c) {
        GradientDrawable d = (GradientDrawable) bg(fill, radiusDp, c);
        // The outline width is given in dp and drawn around the rounded fill.
        d.setStroke(dp(c, strokeDp), stroke);
        return d;
    }

    public static Drawable grad(int from, int to, int radiusDp, Context c) {
        // The two colours blend from the left edge to the right.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{from, to});
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** Shows total dots in the row, the first filled ones lit. */
    public static void setDots(LinearLayout row, int filled, int total, Context c) {
        // Clearing first makes repeated calls replace the row instead of appending to it. For
        // example, filled 2 and total 4 gives two solid dots and two rings; filled greater than
        // total lights every dot, and total 0 leaves the row empty.
        row.removeAllViews();
        int size = dp(c, 14);
        for (int i = 0; i < total; i++) {
            View dot = new View(c);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            // Lit dots are solid, and the rest get only a 2 dp outline, so they show as hollow
            // rings.
            if (i < filled) d.setColor(0xFF38E1FF);
            else d.setStroke(dp(c, 2), 0xFF5E6C94);
            dot.setBackground(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(dp(c, 6), dp(c, 10), dp(c, 6), dp(c, 10));
            row.addView(dot, lp);
        }
    }

    /**
     * onProgress receives the entry's new length after each change (0 after OK); onComplete
     * receives the finished digits.
     */
    public interface PinListener {
        void onProgress(int filled);
        void onComplete(String pin);
    }

    /** Keypad 1-9, Del, 0, OK. OK hands on the digits entered and starts a new entry. */
    public static LinearLayout pinPad(final Context c, final int maxLen, final PinListener l) {
        // All twelve key listeners of one pad share this builder, and each call to pinPad gets its
        // own.
        final StringBuilder entry = new StringBuilder();
        LinearLayout pad = new LinearLayout(c);
        pad.setOrientation(LinearLayout.VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "Del", "0", "OK"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            // Every third index starts a new row, so the twelve keys form four rows: 1-3, 4-6,
            // 7-9, then Del, 0, OK; because index 0 opens a row, row is set before its first use.
            if (i % 3 == 0) {
                row = hrow(c);
                pad.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            final String k = keys[i];
            Button b = new Button(c);
            b.setText(k);
            b.setAllCaps(false);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            b.setTextColor(0xFFFFFFFF);
            // OK is drawn solid; the other keys are outlined.
            b.setBackground(k.equals("OK") ? bg(0xFF0E9BBE, 14, c)
                    : bgStroke(0xFF1A2650, 0xFF2A3A6E, 1, 14, c));
            // Width 0 with weight 1 splits each row into three equal columns, each 56 dp high.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(c, 56), 1);
            lp.setMargins(dp(c, 5), dp(c, 5), dp(c, 5), dp(c, 5));
            row.addView(b, lp);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (k.equals("OK")) {
                        // OK on an empty entry does nothing and calls neither callback.
                        if (entry.length() == 0) return;
                        String pin = entry.toString();
                        // The entry is cleared before the callbacks, so the pad is ready for a
                        // fresh entry, such as a confirm step, when onComplete runs. Typing 1, 3,
                        // 5, 7 then OK gives onProgress(0) and then onComplete("1357").
                        entry.setLength(0);
                        l.onProgress(0);
                        l.onComplete(pin);
                        return;
                    }
                    if (k.equals("Del")) {
                        // Del on an empty entry changes nothing but still reports progress 0.
                        if (entry.length() > 0) entry.setLength(entry.length() - 1);
                    } else if (entry.length() < maxLen) {
                        entry.append(k);
                    } else return;
                    l.onProgress(entry.length());
                }
            });
        }
        return pad;
    }

    /** Support button: opens a WhatsApp chat with the support number. */
    public static View whatsappButton(final Activity a) {
        Button b = button(a, "Contact us on WhatsApp", 0xFF1DA851, 0xFF0E7A5E);
        // The cast holds because button() set LinearLayout params; 16 dp side margins and 8 dp top
        // and bottom margins replace its 10 dp top margin.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
        lp.setMargins(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // ACTION_VIEW on the wa.me link lets whichever installed app handles it open
                    // the chat.
                    a.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/" + SUPPORT_NUMBER)));
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the link, a toast is shown instead of the app
                    // crashing.
                    Toast.makeText(a, "No app can open WhatsApp", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return b;
    }
}
