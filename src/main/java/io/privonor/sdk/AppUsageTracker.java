/*
 * Polls the foreground app, records it in the activity log and decides when a partner app's usage
 * should be sent. collectUsage holds a preference lock while it detects the foreground package,
 * builds the previous and current log entries and calls compareAppActivityLogEntries, which closes
 * the previous entry, stores the new one and, for a partner app, applies the send rules. A
 * non-null result goes to sendUsage. After each completed poll the flags p and q are written for
 * the next poll to read.
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.SortedSet;

public class AppUsageTracker extends BaseAppTracker {

    /**
     * Returns the partner app's activity log when a report should be sent, otherwise null. A send
     * happens when usage since the last reward reaches config_UsageCollectionSendInterval, when
     * the reward level reached rises, or, with config_RepeatMaxLevel on, when the last sent reward
     * equals the current one and usage in seconds is at least its getSeconds. Only the previous app is
     * evaluated, because its stop time has just been set.
     */
    public static SortedSet<AppActivityLogEntry> compareAppActivityLogEntries(Context context,
                                                                       AppActivityLogEntry lastActiveApp,
                                                                       AppActivityLogEntry currentActiveApp) {
        String previousPackageName = null;
        PartnerApp previousActivePartnerApp = null;
        try {
            previousPackageName = lastActiveApp.getPackageName();
            String currentPackageName = currentActiveApp.getPackageName();
            if (previousPackageName == null && currentPackageName == null) {
                // return here if previous and current apps are null
                return null;
            }

            // cache last active app with current time as stop time
            lastActiveApp.setStop(currentActiveApp.getStart());
            AppListStore.saveAppActivityLogEntry(context, lastActiveApp);

            PrivonorLogger.debug("Nimbly", "Cached last active app " + lastActiveApp);

            // When the same package is still in front, only the previous entry is saved again with
            // its new stop, and no second entry is written.
            if (previousPackageName == null || !previousPackageName.equals(currentPackageName)) {
                // cache current active app
                AppListStore.saveAppActivityLogEntry(context, currentActiveApp);

                PrivonorLogger.debug("Nimbly", "Cached current active app " + currentActiveApp);
            }

            PrivonorLogger.debug("Nimbly", "Compare " + previousPackageName + " - " + currentPackageName);

            // A null previous package, as with the placeholder entry built by collectUsage, skips
            // the reward checks entirely.
            if (previousPackageName != null && lastActiveApp.isPartnerApp()) {

                PrivonorLogger.debug("Nimbly", "Checking for rewards");

                //We KNOW that it is a partner-app
                previousActivePartnerApp = AppListStore.getPartnerApp(context, previousPackageName);
                if (previousActivePartnerApp == null) {
                    PrivonorLogger.error("Nimbly", "Partner App with Usage Missing from Device DB!");
                    return null;
                }

                SortedSet<AppActivityLogEntry> appActivityLog = AppListStore.getAppActivityLog(context,
                        previousPackageName);

                final long lastRewardTime = previousActivePartnerApp.getLastRewardTime();

                PrivonorLogger.debug("Nimbly", "Last reward time was " + lastRewardTime);

                // usage counts only log time after lastRewardTime, while collectedUsage is what
                // the partner app record already holds; their sum is the total used for the
                // current reward lookup.
                long usage = SdkUtils.calculateUsage(appActivityLog, lastRewardTime);

                final long collectedUsage = previousActivePartnerApp.getUsage();

                PrivonorLogger.debug("Nimbly", "Usage: " + usage + ", collected usage " + collectedUsage);

                // Both totals are divided by 1000 before the lookup. Example: collectedUsage
                // 120000 and usage 45000 look up rewards at 120 and 165.
                RewardEntry previousReward =
                        AppListStore.getRewardForUsage(context, previousPackageName, collectedUsage / 1000L);

                RewardEntry currentReward =
                        AppListStore.getRewardForUsage(context,
                                previousPackageName, (collectedUsage + usage) / 1000L);

                final SharedPreferencesProvider.PrefReader reader =
                        SharedPreferencesProvider.readValues(context,
                                new SharedPreferencesProvider.PrefSpec("config_UsageCollectionSendInterval", "int"),
                                new SharedPreferencesProvider.PrefSpec("config_RepeatMaxLevel", "boolean"));

                // With no stored interval the threshold is 300000, compared with usage in the same
                // units that calculateUsage returns.
                boolean usageReportIntervalMet =
                        usage >= reader.getLong(
                                "config_UsageCollectionSendInterval",
                                300000L);

                boolean rewardLevelIncreased = false;

                if (!usageReportIntervalMet) {

                    // Below the interval, with no reward at either total, there is nothing to
                    // report.
                    if (previousReward == null && currentReward == null) {
                        return null;
                    }

                    // A missing reward counts as level 0. Example: no reward at 120 but level 1 at
                    // 165 gives 1 > 0, so the log is sent.
                    int previousRewardLevel =
                            previousReward == null ? 0 : previousReward.getLevel();
                    int currentRewardLevel =
                            currentReward == null ? 0 : currentReward.getLevel();

                    rewardLevelIncreased = currentRewardLevel > previousRewardLevel;
                }

                if (usageReportIntervalMet || rewardLevelIncreased) {
                    // Trigger usage report also if rewarding level increased again in-between
                    PrivonorLogger.debug("Nimbly", "Should send usage now");

                    return appActivityLog;
                }

                boolean shouldResendRewards = false;
                // This supports the RepeatMaxLevel feature
                final boolean repeatMaxLevelFeatureAllowed =
                        reader.getBoolean("config_RepeatMaxLevel", false);
                // This check runs only when neither the interval nor a level rise triggered a
                // send.
                if (repeatMaxLevelFeatureAllowed) {
                    RewardEntry lastSentReward =
                            AppListStore.getLastSentReward(context, previousPackageName);
                    if (lastSentReward != null
                            && lastSentReward.equals(currentReward) && usage / 1000L >= lastSentReward.getSeconds()) {
                        shouldResendRewards = true;
                    }
                }

                if (shouldResendRewards) {
                    // Trigger usage report only If collected && resend rewards are the same as current calculated rewards
                    PrivonorLogger.debug("Nimbly", "Should send usage now");
                    return appActivityLog;
                }
            }
        } catch (NullPointerException e) {
            // The NPE is reported with both entries and the partner app, if one was found, then
            // rethrown; collectUsage catches it and reports again.
            ErrorReport
                    .create("usage-collection")
                    .setMessage("NPE in compareAppActivityLogEntries")
                    .setThrowable(e)
                    .putString("LastActiveApp", lastActiveApp.toString())
                    .putString("CurrentActiveApp", currentActiveApp.toString())
                    .putString("LastActivePartnerApp", previousActivePartnerApp != null
                            ? previousActivePartnerApp.toString() : null)
                    .send();
            throw e;
        }
        return null;
    }

    @Override
    public void collectUsage(Context context) {
        if (context == null) {
            PrivonorLogger.warn("Nimbly", "Null context passed to collectUsage");
            return;
        }

        // Without the usage permission nothing is read or written, not even the lock.
        if (!SdkUtils.isUsagePermissionGranted(context)) {
            PrivonorLogger.warn("Nimbly", "Not collecting usage, Permission not accepted");
            return;
        }

        // The lock is named bf with 60000 passed to acquireLock; the finally block releases it on
        // every later path, including early returns.
        SharedPreferencesProvider.PrefLock usageTrackingLock = SharedPreferencesProvider.acquireLock(context,
                "bf", 60000L);
        try {

            // When canCollectUsage refuses, the poll ends without touching p or q.
            if (!canCollectUsage(context, usageTrackingLock)) {
                return;
            }

            long timeStamp = System.currentTimeMillis();
            String currentPackageName = ForegroundAppDetector.getForegroundPackage(context);
            if (currentPackageName == null) {
                PrivonorLogger.warn("Nimbly",
                        "collectUsageIndividual: no current active package; screen might be off.");
                return;
            }

            AppActivityLogEntry currentActiveApp = new AppActivityLogEntry(
                    currentPackageName, timeStamp, timeStamp);
            AppActivityLogEntry lastActiveApp;

            // p holds SdkUtils.isOwnAppActive as saved by the previous poll. When it
            // is true, the stored last entry is replaced by a placeholder with a null package, so
            // this poll starts a fresh entry and skips reward checks.
            boolean lastPollWasFgApp = SharedPreferencesProvider
                    .getBoolean(context, "p", false);

            if (lastPollWasFgApp) {
                // create a dummy lastActiveApp that will not lead to a duplicate entry
                lastActiveApp = new AppActivityLogEntry(null, 0, 0);
            } else {
                lastActiveApp = AppListStore.getLastActiveApp(context);
                if (lastActiveApp == null) {
                    lastActiveApp = new AppActivityLogEntry(null, 0, 0);
                }
            }

            // The flag is set before currentActiveApp is compared and saved, so the saved entry
            // carries it.
            final boolean partnerApp =
                    isPartnerApp(context, currentPackageName);
            currentActiveApp.setPartnerApp(partnerApp);
            if (currentActiveApp.isPartnerApp()) {
                PrivonorLogger.debug("Nimbly", "Active partner app " + currentPackageName);
            }

            SortedSet<AppActivityLogEntry> usageLogToSend =
                    compareAppActivityLogEntries(context, lastActiveApp, currentActiveApp);

            if (usageLogToSend != null) {
                sendUsage(context, usageLogToSend);
            }

            // p and q are written only after a poll that got this far without an exception.
            boolean ownAppActive = SdkUtils.isOwnAppActive(context);

            new SharedPreferencesProvider.PrefEditor()
                    .putBoolean("p", ownAppActive)
                    .putLong("q", timeStamp)
                    .apply(context);

        } catch (Exception e) {
            // Any failure, including the NPE rethrown by the comparison, is reported and logged
            // here instead of escaping the poll.
            ErrorReport
                    .create("usage-collection")
                    .setMessage("Unhandled Exception in Individual App Tracker")
                    .setThrowable(e)
                    .send();

            PrivonorLogger.warnWithThrowable("Nimbly", "Unhandled Exception in Usage Collection", e);
        } finally {
            if (usageTrackingLock != null) {
                usageTrackingLock.release(context);
            }
        }
    }
}
