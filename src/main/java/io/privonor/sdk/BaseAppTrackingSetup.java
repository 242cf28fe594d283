/*
 * Starts, once per process, the periodic foreground-app tracking: the process's UsageCollector
 * runs on one background thread every 10 s (polling collector, up to Android 7.1) or every 60 s
 * (event-based collector).
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BaseAppTrackingSetup {

    static ScheduledExecutorService tracker;

    public static synchronized void startAppActivityTracking(Context context) {
        if (tracker != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final UsageCollector collector = UsageCollector.UsageCollectorFactory.getInstance();
        long period = collector instanceof AppUsageTracker ? 10000L : 60000L;
        tracker = Executors.newSingleThreadScheduledExecutor();
        tracker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    collector.collectUsage(appContext);
                } catch (Exception e) {
                    PrivonorLogger.warnWithThrowable("Nimbly", "Usage tracking poll failed", e);
                }
            }
        }, 0L, period, TimeUnit.MILLISECONDS);
        PrivonorLogger.debug("Nimbly", "Started app activity tracking every " + period + " ms");
    }
}
