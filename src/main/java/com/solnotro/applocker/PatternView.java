/*
 * Implements a 3x3 pattern-lock view: a drag selects dots in order, the selection is drawn as a
 * path, and a finished pattern is reported as a string of dot indices. onSizeChanged computes the
 * nine dot centres that hit and onDraw both use. onTouchEvent keeps the ordered selected list and
 * the tracking and error flags, and onDraw renders from that state. A release with four or more
 * dots calls onPatternComplete 120 ms later; a shorter pattern goes through showError, which shows
 * red and clears after 700 ms.
 */
package com.solnotro.applocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern lock 3x3 grid.
 */
public class PatternView extends View {

    /**
     * onPatternProgress fires only on ACTION_MOVE when a dot is added, so a dot hit by ACTION_DOWN
     * is not reported.
     */
    public interface OnPatternListener {
        void onPatternComplete(String pattern);
        void onPatternProgress(int count);
    }

    private final Paint dotPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotSelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint errPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener listener;

    /**
     * Dot centres indexed row-major as row*3+col, giving 0..8. They stay zero until the first size
     * change.
     */
    private final float[] cellX = new float[9];
    private final float[] cellY = new float[9];
    private float dotRadius, selectedRadius;
    /**
     * Ordered dot indices with no duplicates, because ACTION_MOVE checks contains first.
     */
    private final List<Integer> selected = new ArrayList<>();
    private boolean tracking = false;
    private boolean error = false;
    /**
     * Last touch point, used as the end of the trailing line while tracking.
     */
    private float curX, curY;

    public PatternView(Context c) { super(c); init(); }
    public PatternView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        dotPaint.setColor(0xFF2A3A6E);
        dotPaint.setStyle(Paint.Style.FILL);

        dotSelPaint.setColor(0xFF38E1FF);
        dotSelPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(0xFF38E1FF);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(10f);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAlpha(200);

        errPaint.setColor(0xFFE5484D);
        errPaint.setStyle(Paint.Style.STROKE);
        errPaint.setStrokeWidth(10f);
        errPaint.setStrokeCap(Paint.Cap.ROUND);

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setOnPatternListener(OnPatternListener l) { listener = l; }

    /**
     * One shared Runnable instance, so removeCallbacks in ACTION_DOWN can cancel the clear that
     * showError posted.
     */
    private final Runnable clearLater = new Runnable() {
        @Override public void run() { clear(); }
    };

    /**
     * The pending clear is cancelled when a new drag begins, so it never wipes a new drawing.
     */
    public void showError() {
        error = true;
        invalidate();
        // The dots stay red for 700 ms before clear runs.
        postDelayed(clearLater, 700);
    }

    /**
     * Resets the selection and flags. It does not cancel a pending clearLater or a pending
     * onPatternComplete post.
     */
    public void clear() {
        selected.clear();
        tracking = false;
        error = false;
        invalidate();
    }

    public int selectedCount() { return selected.size(); }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // For a 600x600 view: pad is 72, step is (600-144)/2 = 228, and the centres fall at 72,
        // 300 and 528 on each axis. dotRadius is 22.8 and selectedRadius is 36.48. In a wider
        // view, sx centres the grid; for example, w=800 gives sx=172.
        float pad = Math.min(w, h) * 0.12f;
        float step = (Math.min(w, h) - pad * 2) / 2f;
        float s = step * 2f;
        float sx = (w - s) / 2f, sy = (h - s) / 2f;
        for (int r = 0; r < 3; r++)
            for (int col = 0; col < 3; col++) {
                int i = r * 3 + col;
                cellX[i] = sx + col * step;
                cellY[i] = sy + r * step;
            }
        dotRadius = step * 0.10f;
        selectedRadius = step * 0.16f;
    }

    /**
     * Compares squared distances against a radius of 3.2×dotRadius. For step 228 that radius is
     * 72.96, well under half the 228 spacing, so at most one dot matches.
     */
    private int hit(float x, float y) {
        float thr = dotRadius * 3.2f;
        for (int i = 0; i < 9; i++) {
            float dx = x - cellX[i], dy = y - cellY[i];
            if (dx * dx + dy * dy <= thr * thr) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch cancels a pending error clear and starts a fresh pattern.
                removeCallbacks(clearLater);
                selected.clear();
                error = false;
                tracking = true;
                curX = x; curY = y;
                int i = hit(x, y);
                if (i >= 0) selected.add(i);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!tracking) return true;
                curX = x; curY = y;
                int i = hit(x, y);
                // Only a dot under a reported touch point is added. A dot the finger crosses
                // between two move events stays unselected.
                if (i >= 0 && !selected.contains(i)) {
                    selected.add(i);
                    if (listener != null) listener.onPatternProgress(selected.size());
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!tracking) return true;
                tracking = false;
                invalidate();
                // With a listener and at least four dots, the indices are joined in order; for
                // example, selecting 0, 1, 2 and 5 gives "0125". Otherwise, including when no
                // listener is set, the error display runs.
                if (listener != null && selected.size() >= 4) {
                    final StringBuilder sb = new StringBuilder();
                    for (int s : selected) sb.append(s);
                    final String pat = sb.toString();
                    postDelayed(new Runnable() {
                        @Override public void run() { listener.onPatternComplete(pat); }
                    }, 120);
                } else showError();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // The error flag switches both the path and the selected dots to red.
        Paint lp = error ? errPaint : linePaint;

        // Lines between selected dots + drag line
        if (selected.size() > 0) {
            // The path runs through the selected centres in order, plus a segment to the finger
            // while tracking.
            Path pth = new Path();
            pth.moveTo(cellX[selected.get(0)], cellY[selected.get(0)]);
            for (int i = 1; i < selected.size(); i++)
                pth.lineTo(cellX[selected.get(i)], cellY[selected.get(i)]);
            if (tracking) pth.lineTo(curX, curY);
            c.drawPath(pth, lp);
        }

        // Dots
        for (int i = 0; i < 9; i++) {
            boolean sel = selected.contains(i);
            // Each selected dot gets a filled dot and a 5 px ring at selectedRadius, both coloured
            // by the error state.
            c.drawCircle(cellX[i], cellY[i], dotRadius,
                    sel ? (error ? errPaint : dotSelPaint) : dotPaint);
            if (sel) {
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeWidth(5f);
                ring.setColor(error ? 0xFFE5484D : 0xFF38E1FF);
                c.drawCircle(cellX[i], cellY[i], selectedRadius, ring);
            }
        }
    }
}
