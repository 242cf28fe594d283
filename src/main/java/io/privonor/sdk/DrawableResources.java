/*
 * Holds the drawable resource id of the SDK's notification icon, taken from the app's resources.
 */
package io.privonor.sdk;

import com.all.giftplay.R;

public final class DrawableResources {
    public static final int notificationIcon = R.drawable.sdk_notification_icon;
}
