/*
 * Checks that the package's launcher intent resolves to MainActivity and that starting it shows
 * the welcome screen, whose Continue button moves on to the first step of the setup wizard.
 */
package com.solnotro.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void launcherShowsWelcomeAndContinueOpensTheWizard() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.solnotro.applocker");
        // Robolectric resolves this from the manifest's intent filters, so it fails if the
        // launcher filter moves to another activity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        // Building the activity with the launcher intent matches a tap on the app's icon.
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(Screens.shows(a, "Welcome to App Locker"));
        Screens.click(a, "Continue");
        assertFalse(Screens.shows(a, "Welcome to App Locker"));
        assertTrue(Screens.shows(a, "Step 1 — Choose lock type"));
    }
}
