/*
 * Holds the view ids of the reward toast layouts, taken from the app's resources.
 */
package io.privonor.sdk;

import com.all.giftplay.R;

public final class ViewIds {
    public static final int appIcon = R.id.sdk_app_icon;
    public static final int partnerAppIcon = R.id.sdk_partner_app_icon;
    public static final int rewardText = R.id.sdk_reward_text;
    public static final int toastText = R.id.sdk_toast_text;
}
