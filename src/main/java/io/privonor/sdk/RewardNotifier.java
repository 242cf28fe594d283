/*
 * Posts the "you earned a reward" notification for a partner app on the SDK's channel; tapping it
 * opens the offerwall. One notification per app (tag "privonor_reward", id from the package name),
 * so a newer reward replaces the older one.
 */
package io.privonor.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class RewardNotifier {
    static final String TAG = "privonor_reward";

    /** A reward for the given (possibly unknown, null) app in the configured currency; when > 0 is the time shown. */
    public static void showRewardNotification(Context context, PartnerApp app, int coins, long when) {
        String currency = SharedPreferencesProvider.getString(context, "config_Currency", "rewards");
        post(context, app != null ? app.getPackageName() : null, app != null ? app.getName() : null, coins, currency, when);
    }

    public static void notifyReward(Context context, String appId, int coins, String currencyName) {
        PartnerApp app = AppListStore.getPartnerApp(context, appId);
        post(context, appId, app != null ? app.getName() : null, coins, currencyName, 0L);
    }

    static void post(Context context, String appId, String appName, int coins, String currency, long when) {
        try {
            String name = appName != null ? appName : appId != null ? appId : SdkUtils.getAppName(context);
            Intent open = new Intent(context, PrivonorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int id = String.valueOf(appId).hashCode();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.ensureDefaultChannel(context))
                    .setSmallIcon(DrawableResources.notificationIcon)
                    .setContentTitle(context.getString(StringResources.rewardNotificationTitle, coins, currency))
                    .setContentText(context.getString(StringResources.rewardNotificationText, name))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, open, NotificationHelper.getPendingIntentFlags()));
            if (when > 0) {
                builder.setWhen(when);
            }
            Bitmap icon = appId != null ? IconLoader.getIconForPackage(context, appId) : null;
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            NotificationManagerCompat.from(context).notify(TAG, id, builder.build());
        } catch (Exception e) {
            PrivonorLogger.logException("RewardNotifier", e);
        }
    }
}
