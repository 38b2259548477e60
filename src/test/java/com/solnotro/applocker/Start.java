/*
 * Opens the app the way the launcher does and dumps its first screen. It resolves the
 * MAIN/LAUNCHER activity declared for this package and builds it under Robolectric with native
 * graphics. It then prints every visible non-empty text in view-tree order and saves a PNG of the
 * window on top, all as a test with no device.
 */
package com.solnotro.applocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (see README): Robolectric stands in for the device. It launches the manifest's
 * MAIN/LAUNCHER activity as Android does, prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolution reads the manifest; if no launcher activity is declared, ri is null and the
        // next line throws.
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        // Naming the class makes the intent explicit and matches the activity that was resolved.
        launch.setClassName(app, ri.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Activity a = Robolectric.buildActivity(
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // If a dialog is showing, its window is dumped instead of the activity's.
        View screen = Screens.top(a);
        print(screen);
        // The bitmap takes the laid-out window's size, 4 bytes per pixel.
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View v) {
        // A hidden view and everything under it is skipped; visible views are printed parent
        // first, depth first.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
