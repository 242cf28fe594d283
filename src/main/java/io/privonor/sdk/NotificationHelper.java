/*
 * Posts and cancels a single high-importance reward notification for the host app.
 * showNotification reads the currency label from preferences, loads the app icon as a bitmap
 * through IconLoader, builds the notification on the channel returned by ensureDefaultChannel and
 * posts it, while cancelNotification removes it. Both use the app name as tag and the same fixed
 * id, so at most one such notification exists at a time and a new post replaces the old one.
 */
package io.privonor.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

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
        String publisherId = SdkUtils.getAppName(context);
        // Falls back to the word rewards when no currency has been stored in preferences.
        String currency = SharedPreferencesProvider.getString(context,
                "config_Currency", "rewards");

        String title = context.getString(StringResources.notificationTitle, publisherId);
        String contentText = context.getString(StringResources.notificationContentText,
                publisherId, currency);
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
        NotificationCompat.Builder dealNotificationVersion;

        dealNotificationVersion = new NotificationCompat.Builder(context, ensureDefaultChannel(context));
        dealNotificationVersion.setTicker(title);
        dealNotificationVersion.setContentTitle(title);
        dealNotificationVersion.setContentText(contentText);
        dealNotificationVersion.setSmallIcon(DrawableResources.notificationIcon);
        // large icon is the app icon drawn as a circle
        RoundedBitmapDrawable roundedIcon = RoundedBitmapDrawableFactory.create(context.getResources(), appIconBitmap);
        roundedIcon.setCircular(true);
        dealNotificationVersion.setLargeIcon(IconLoader.drawableToBitmap(roundedIcon));
        dealNotificationVersion.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        dealNotificationVersion = dealNotificationVersion.setTimeoutAfter(30 * 1000L).setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dealNotificationVersion.setPriority(5);
        } else {
            dealNotificationVersion.setPriority(2);
        }

        notification = dealNotificationVersion.setDefaults(2).setVibrate(new long[]{}).build();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting again with the same tag and id updates the existing notification instead of
            // adding a second one.
            notificationManager.notify(publisherId, NOTIFICATION_ID, notification);
        }
    }
}
