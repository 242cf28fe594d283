/*
 * Posts and cancels a single high-importance reward notification for the host app.
 * showNotification reads the currency label from preferences, loads the app icon as a bitmap
 * through IconLoader, builds the notification on the channel returned by ensureDefaultChannel and
 * posts it, while cancelNotification removes it. Both use the app name as tag and the same fixed
 * id, so at most one such notification exists at a time and a new post replaces the old one.
 *
 * Posts and removes engagement notifications for partner apps. showEngageNotifications walks the
 * stored partner apps, guarded by engageRunning. For each installed app that is not engaged and
 * has no logged activity time, it posts a notification and reports an app_engage_created event.
 * Apps that are hidden, or that no longer qualify, get their notification cancelled. Posting and
 * cancelling share the tag appId and the id appId.hashCode() + 4367, so both address the same
 * notification.
 */
package io.privonor.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public final class NotificationHelper {
    private static final int NOTIFICATION_ID = 1144789018;
    private static final String DEFAULT_CHANNEL_ID = "playtime_default";

    /**
     * Cancels by the same tag and id pair that showNotification posts under; any failure is logged
     * and swallowed, so callers never see an exception.
     */
    public static void cancelNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(SdkUtils.getAppName(context), NOTIFICATION_ID);
            }
        } catch (Exception e) {
            PrivonorLogger.warn("Nimbly","Error canceling notification");
        }
    }

    /**
     * Before API 26 no channel is created and only the id is returned, so callers can pass it to
     * the builder on every version. Creating a channel with an id that already exists does not add
     * a second one, so calling this on each post keeps a single channel.
     */
    public static String ensureDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(StringResources.channelName);
            String description = context.getString(StringResources.channelDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return DEFAULT_CHANNEL_ID;
    }

    public static void showNotification(Context context) {
        // A null context returns without posting anything.
        if (context == null) {
            return;
        }
        String appName = SdkUtils.getAppName(context);
        // Falls back to the word rewards when no currency has been stored in preferences.
        String currency = SharedPreferencesProvider.getString(context,
                "config_Currency", "rewards");

        String title = context.getString(StringResources.notificationTitle, appName);
        String contentText = context.getString(StringResources.notificationContentText,
                appName, currency);
        Drawable appIconDrawable;
        // If the package lookup fails, the bundled notification icon is used instead, so a bitmap
        // is still available for the large icon.
        try {
            appIconDrawable = context
                    .getPackageManager()
                    .getApplicationIcon(context
                            .getPackageManager()
                            .getApplicationInfo(context.getPackageName(), 0));
        } catch (Exception ex) {
            appIconDrawable = context.getResources().getDrawable(DrawableResources.notificationIcon);
        }
        Bitmap appIconBitmap = IconLoader.drawableToBitmap(appIconDrawable);

        Notification notification;
        NotificationCompat.Builder builder;

        builder = new NotificationCompat.Builder(context, ensureDefaultChannel(context));
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.setSmallIcon(DrawableResources.notificationIcon);
        // large icon is the app icon drawn as a circle
        RoundedBitmapDrawable roundedIcon = RoundedBitmapDrawableFactory.create(context.getResources(), appIconBitmap);
        roundedIcon.setCircular(true);
        builder.setLargeIcon(IconLoader.drawableToBitmap(roundedIcon));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        builder.setTimeoutAfter(30 * 1000L).setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(5);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        notification = builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE).setVibrate(new long[]{}).build();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting again with the same tag and id updates the existing notification instead of
            // adding a second one.
            notificationManager.notify(appName, NOTIFICATION_ID, notification);
        }
    }

    /**
     * Set by the first call with a context and never cleared in this class, so later calls in the
     * same process do nothing.
     */
    public static final AtomicBoolean engageRunning = new AtomicBoolean();

    public static void showEngageNotifications(Context context) {
        if (context != null && !engageRunning.getAndSet(true)) {
            Collection<PartnerApp> partnerApps = AppListStore.getPartnerApps(context).values();
            // With the config switch off, any notifications still showing for partner apps are
            // removed and nothing is posted.
            if (!SharedPreferencesProvider.getBoolean(context, "config_EnableEngageNotification", false)) {
                for (PartnerApp partnerApp : partnerApps) {
                    cancelNotification(context, partnerApp.getPackageName());
                }
                return;
            }

            for (final PartnerApp partnerApp : partnerApps) {
                if (partnerApp.isHideEngagementNotif()) {
                    cancelNotification(context, partnerApp.getPackageName());
                    continue;
                }
                // An app qualifies only while all three conditions hold; updateNotification
                // cancels the notification when any of them stops holding.
                if (partnerApp.isInstalled()
                        && !SdkUtils.isEngaged(context, partnerApp)
                        && getTotalDuration(context, partnerApp.getPackageName()) <= 0L) {
                    try {
                        String appId = partnerApp.getPackageName();
                        // Falls back to "rewards" when no currency is stored.
                        String currency = SharedPreferencesProvider.getString(
                                context,
                                "config_Currency",
                                "rewards"
                        );
                        String partnerAppName = partnerApp.getName();
                        String title = context.getResources().getString(StringResources.engageNotificationTitle, currency);
                        String desc = context.getResources().getString(StringResources.engageNotificationText, partnerAppName);
                        Bitmap largeIcon = IconLoader.getIconForPackage(context, appId);
                        // The builder uses the "playtime_default" channel, so that channel is
                        // ensured first.
                        ensureDefaultChannel(context);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                                .setContentTitle(title)
                                .setContentText(desc)
                                .setTicker(desc)
                                .setSmallIcon(DrawableResources.notificationIcon);
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), largeIcon);
                        roundedBitmapDrawable.setCircular(true);
                        notificationBuilder.setLargeIcon(IconLoader.drawableToBitmap(roundedBitmapDrawable));
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        notificationBuilder.setOngoing(true);
                        notificationBuilder.setAutoCancel(true);

                        Intent openAppIntent = new Intent(context, NotificationBroadcastReceiver.class);
                        openAppIntent.putExtra("privonor_action", "open_app");
                        openAppIntent.putExtra("app_id", appId);
                        openAppIntent.putExtra("privonor_user_event", "app_engage_clicked");
                        // The event context is built by string concatenation, so appId goes into
                        // the JSON text as it is.
                        openAppIntent.putExtra("privonor_user_event_context", "{\"app_id\":\"" + appId + "\"}");

                        // The request code appId.hashCode() keeps one PendingIntent per app, and
                        // FLAG_UPDATE_CURRENT refreshes its extras when the same app is posted
                        // again.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                context,
                                appId.hashCode(),
                                openAppIntent,
                                getPendingIntentFlags()
                        );
                        notificationBuilder.setContentIntent(pendingIntent);

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.notify(appId, appId.hashCode() + 4367, notificationBuilder.build());
                        }
                        JSONObject extra = new JSONObject();
                        extra.put("app_id", appId);
                        BackendApi.getInstance(context).sendEvent(context, "app_engage_created", "system", extra, null, null, true);
                    } catch (Exception e) {
                        // A failure for one app is logged, and the loop moves on to the next app.
                        PrivonorLogger.logException("Pokemon", e);
                    }
                }

                // Runs for every app that is not hidden, including one just posted. That one is
                // left alone, since it still qualifies.
                updateNotification(context, partnerApp);
            }
        }
    }

    public static void updateNotification(Context context, PartnerApp partnerApp) {
        if (!partnerApp.isInstalled()
                || SdkUtils.isEngaged(context, partnerApp)
                || getTotalDuration(context, partnerApp.getPackageName()) > 0L) {
            cancelNotification(context, partnerApp.getPackageName());
        }
    }

    public static void cancelNotification(Context context, String appId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(appId, appId.hashCode() + 4367);
            }
        } catch (Exception e) {
            PrivonorLogger.logException("Pokemon", e);
        }
    }

    public static long getTotalDuration(Context context, String packageName) {
        long totalTimeSpent = 0;
        for (AppActivityLogEntry log : AppListStore.getAppActivityLog(context, packageName)) {
            // Sums stop minus start over all logs. For example, entries (100, 160) and (200, 230)
            // give 90. No logs give 0, which counts as no activity.
            totalTimeSpent += log.getStop() - log.getStart();
        }
        return totalTimeSpent;
    }

    public static int getPendingIntentFlags() {
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there. Older versions accept FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    public static int getImmutablePendingIntentFlags() {
        // Unlike getPendingIntentFlags, these flags do not depend on the API level.
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
