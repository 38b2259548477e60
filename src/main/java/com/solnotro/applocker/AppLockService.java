package com.solnotro.applocker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground guard: every half second it looks which app came to the front and opens
 * LockScreenActivity for a protected one.
 */
public class AppLockService extends Service {

    private static final String CHANNEL = "applocker_guard";
    private static final long TICK_MS = 500;
    private static final long WINDOW_MS = 10000;

    /** The app whose lock screen is up, so it is not opened twice. */
    private static volatile String lockingPkg = null;

    public static void setLockingPkg(String pkg) { lockingPkg = pkg; }
    public static String getLockingPkg() { return lockingPkg; }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LockStore store;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (check()) handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        store = new LockStore(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "App protection",
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
                .setContentTitle("App Locker")
                .setContentText("App Locker is protecting your apps")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build();
        startForeground(1, n);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** One look at the front app; false once protection is off and the service stops. */
    private boolean check() {
        if (!store.isEnabled()) { stopSelf(); return false; }
        String top = foregroundPkg();
        if (top == null || top.equals(lockingPkg)) return true;
        // The lock screen is this package too: this app counts only while its main screen shows.
        if (top.equals(getPackageName()) && !MainActivity.mainVisible) return true;
        lockingPkg = null;
        if (store.isLocked(top) && !store.withinGrace(top)) {
            lockingPkg = top;
            Intent i = new Intent(this, LockScreenActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("pkg", top);
            startActivity(i);
        }
        return true;
    }

    /** The package of the newest activity brought to the front in the last few seconds. */
    private String foregroundPkg() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - WINDOW_MS, now);
        if (events == null) return null;
        UsageEvents.Event e = new UsageEvents.Event();
        String top = null;
        long newest = Long.MIN_VALUE;
        while (events.hasNextEvent()) {
            events.getNextEvent(e);
            if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED && e.getTimeStamp() >= newest) {
                newest = e.getTimeStamp();
                top = e.getPackageName();
            }
        }
        return top;
    }
}
