/*
 * Holds the string resource ids of the SDK's notification texts, taken from the app's resources.
 */
package io.privonor.sdk;

import com.all.giftplay.R;

/**
 * The fields hold resource ids, not texts. Callers resolve them with a Context's getString, which
 * picks the string for the current locale. There are five pairs: channel name and description,
 * plus a title and text each for the notification, engage, usage-access and reward notifications.
 */
public final class StringResources {
    public static final int channelName = R.string.sdk_channel_name;
    public static final int channelDescription = R.string.sdk_channel_description;
    public static final int notificationTitle = R.string.sdk_notification_title;
    public static final int notificationContentText = R.string.sdk_notification_content_text;
    public static final int engageNotificationTitle = R.string.sdk_engage_notification_title;
    public static final int engageNotificationText = R.string.sdk_engage_notification_text;
    public static final int usageAccessNotificationTitle = R.string.sdk_usage_access_notification_title;
    public static final int usageAccessNotificationText = R.string.sdk_usage_access_notification_text;
    public static final int rewardNotificationTitle = R.string.sdk_reward_notification_title;
    public static final int rewardNotificationText = R.string.sdk_reward_notification_text;
}
