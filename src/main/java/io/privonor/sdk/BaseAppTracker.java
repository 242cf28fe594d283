/*
 * Common ground of the usage collectors: whether a poll may run, whether a package is an installed
 * partner app, and sending a partner app's interval log, after which the usage counted so far and
 * the reward level it reached are recorded for the next comparison.
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.SortedSet;

import org.json.JSONObject;

public abstract class BaseAppTracker implements UsageCollector {

    /** A poll runs only with the usage lock held and the terms accepted. */
    public boolean canCollectUsage(Context context, SharedPreferencesProvider.PrefLock lock) {
        return lock != null && SharedPreferencesProvider.getBoolean(context, "i", false);
    }

    public boolean isPartnerApp(Context context, String packageName) {
        PartnerApp app = AppListStore.getPartnerApp(context, packageName);
        return app != null && !SdkUtils.isExcluded(app.isInstalled());
    }

    public void sendUsage(final Context context, final SortedSet<AppActivityLogEntry> log) {
        try {
            BackendApi.getInstance(context).sendAppUsage(context, log, true, new BackendRequest(context) {
                @Override
                public void onResponse(JSONObject response) {
                    PartnerApp app = AppListStore.getPartnerApp(context, log.last().getPackageName());
                    if (app == null) {
                        return;
                    }
                    app.setUsage(app.getUsage() + SdkUtils.calculateUsage(log, app.getLastRewardTime()));
                    app.setLastRewardTime(log.last().getStop());
                    AppListStore.saveApp(context, app);
                    RewardEntry reached = AppListStore.getRewardForUsage(context, app.getPackageName(), app.getUsage() / 1000L);
                    if (reached != null) {
                        AppListStore.saveLastSentReward(context, app.getPackageName(), reached.getLevel());
                    }
                }
            });
        } catch (Exception e) {
            PrivonorLogger.warnWithThrowable("Nimbly", "Could not send usage", e);
        }
    }
}
