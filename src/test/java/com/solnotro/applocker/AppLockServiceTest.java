/*
 * Runs AppLockService under Robolectric, feeding it resumed-activity usage events and reading
 * which activities it starts. Each test protects a bank package and this app and turns protection
 * on. It also clears the service's locking package and the main-screen flag, which are static and
 * would otherwise carry over between tests. front() adds one event and advances the main looper
 * past one 500 ms tick; lockedNow() takes the next started activity and checks that it is the lock
 * screen.
 */
package com.solnotro.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {

    private static final String BANK = "com.example.bank";
    private Application app;
    private LockStore store;

    @Before
    public void protectBankAndThisApp() {
        app = RuntimeEnvironment.getApplication();
        store = new LockStore(app);
        store.setLockedPkgs(new HashSet<>(Arrays.asList(BANK, app.getPackageName())));
        store.setEnabled(true);
        // Static state survives between tests in one JVM, so it is reset here.
        AppLockService.setLockingPkg(null);
        MainActivity.mainVisible = false;
    }

    /** pkg comes to the front, then the guard takes one more look. */
    private void front(String pkg) {
        // Stamping the event 1 ms in the past keeps it inside the service's 10 s query window and
        // newer than any earlier event, so it counts as the front app.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                        .setTimeStamp(System.currentTimeMillis() - 1)
                        .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        // Advancing 600 ms covers one more 500 ms tick, so check runs again.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private String lockedNow() {
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(LockScreenActivity.class.getName(), i.getComponent().getClassName());
        // The service starts the lock screen from a non-activity context, which needs NEW_TASK.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return i.getStringExtra("pkg");
    }

    @Test
    public void locksAProtectedAppOnceEachTimeItOpens() {
        Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        front(BANK);
        assertEquals(BANK, lockedNow());
        assertEquals(BANK, AppLockService.getLockingPkg());
        // The same package is still in front and already marked as locking, so no second lock
        // screen opens.
        front(BANK);
        assertNull(lockedNow());

        // A different front app clears the locking package, so the bank is locked again when it
        // reopens.
        front("com.example.home");
        assertNull(AppLockService.getLockingPkg());
        front(BANK);
        assertEquals(BANK, lockedNow());
    }

    @Test
    public void leavesGraceUnlockedAndThisAppBehindItsMainScreenAlone() {
        Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        // A package in its grace period is skipped.
        store.grantGrace(BANK);
        front(BANK);
        front("com.example.maps");
        // This app's own package is left alone while its main screen is hidden, since the lock
        // screen belongs to the same package.
        front(app.getPackageName());
        assertNull(lockedNow());

        MainActivity.mainVisible = true;
        front(app.getPackageName());
        assertEquals(app.getPackageName(), lockedNow());
    }

    @Test
    public void stopsWhenProtectionIsOff() {
        AppLockService s = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(s).getLastForegroundNotification() != null);
        // With protection off, the next tick stops the service before it looks at the front app.
        store.setEnabled(false);
        front(BANK);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(lockedNow());
    }
}
