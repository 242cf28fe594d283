/*
 * Usage collection from Android 8 on: replays the OS foreground/background events since the last
 * collection ("q") as foreground-app intervals, with the same store-compare-send rules as
 * AppUsageTracker.compareAppActivityLogEntries. An app still in front keeps its interval open
 * (stop = this collection's time) for the next collection to continue.
 */
package io.privonor.sdk;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.SortedSet;

public class ModernUsageCollector extends BaseAppTracker {

    @Override
    public void collectUsage(Context context) {
        if (context == null || !SdkUtils.isUsagePermissionGranted(context)) {
            return;
        }
        SharedPreferencesProvider.PrefLock lock = SharedPreferencesProvider.acquireLock(context, "bf", 60000L);
        try {
            if (!canCollectUsage(context, lock)) {
                return;
            }
            long now = System.currentTimeMillis();
            long lastCollection = SharedPreferencesProvider.getLong(context, "q", 0L);
            AppActivityLogEntry last = AppListStore.getLastActiveApp(context);
            // Only an interval left open by the previous collection is continued.
            if (last == null || last.getStop() != lastCollection) {
                last = new AppActivityLogEntry(null, 0, 0);
            }
            UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents events = usageStats.queryEvents(Math.max(lastCollection, now - 86400000L), now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.getNextEvent(event)) {
                boolean toFront = event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND;
                boolean leftFront = event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND
                        && event.getPackageName().equals(last.getPackageName());
                if ((toFront && !event.getPackageName().equals(last.getPackageName())) || leftFront) {
                    // An app leaving the front is followed by an interval without a package.
                    String packageName = toFront ? event.getPackageName() : null;
                    AppActivityLogEntry current = new AppActivityLogEntry(packageName, event.getTimeStamp(), event.getTimeStamp());
                    current.setPartnerApp(packageName != null && isPartnerApp(context, packageName));
                    SortedSet<AppActivityLogEntry> log = AppUsageTracker.compareAppActivityLogEntries(context, last, current);
                    if (log != null) {
                        sendUsage(context, log);
                    }
                    last = current;
                }
            }
            if (last.getPackageName() != null) {
                last.setStop(now);
                AppListStore.saveAppActivityLogEntry(context, last);
            }
            new SharedPreferencesProvider.PrefEditor().putLong("q", now).apply(context);
        } catch (Exception e) {
            ErrorReport.create("usage-collection").setMessage("Unhandled Exception in Usage Collection").setThrowable(e).send();
        } finally {
            if (lock != null) {
                lock.release(context);
            }
        }
    }
}
