package com.solnotro.applocker;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Drives the screens as a user does: the window on top, its texts, clicks, PIN keys, patterns. */
final class Screens {

    private Screens() {}

    /** The showing dialog on top, else the activity's window. */
    static View top(Activity a) {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() ? d.getWindow() : a.getWindow()).getDecorView();
    }

    /** The first visible view with this text (or holding it, when part is set), or null. */
    static <T extends View> T find(View v, String text, boolean part) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (s != null && (part ? s.contains(text) : s.equals(text))) {
            @SuppressWarnings("unchecked") T t = (T) v;
            return t;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), text, part);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean shows(Activity a, String text) { return find(top(a), text, true) != null; }

    static void click(Activity a, String text) {
        View v = find(top(a), text, false);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen");
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Keys the digits into the pin pad on top, then OK. */
    static void pin(Activity a, String digits) {
        for (char c : digits.toCharArray()) click(a, String.valueOf(c));
        click(a, "OK");
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Draws the cells (0-8, row by row) on the pattern view on top, as a finger does: 150 ms a step. */
    static void pattern(Activity a, int... cells) {
        PatternView pv = first(top(a), PatternView.class);
        float side = Math.min(pv.getWidth(), pv.getHeight());
        float step = (side - side * 0.24f) / 2f;
        float sx = (pv.getWidth() - 2 * step) / 2f, sy = (pv.getHeight() - 2 * step) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pv.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    sx + cell % 3 * step, sy + cell / 3 * step, 0));
            if (i < cells.length) ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }
}
