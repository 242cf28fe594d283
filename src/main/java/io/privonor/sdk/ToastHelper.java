/*
 * Shows custom reward toasts built from inflated layouts with rounded app icons, an optional
 * tinted background, the reward as +N and an app name. Both builders stop without showing anything
 * when config_BestPlayOfferwall is Allow or a needed icon is missing, and otherwise hand the
 * finished view to showToastView, which posts the toast to the main thread. Failures are logged
 * and never thrown to callers.
 */
package io.privonor.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.Locale;

public class ToastHelper {

    public static void showRewardToast(final Context context, long reward, String appName, String colorCode) {
        if ("Allow".equals(SharedPreferencesProvider
                .getString(context, "config_BestPlayOfferwall", ""))) {
            // No toasts are shown when the best play offerwall is allowed
            return;
        }
        try {
            Bitmap bitmap = IconLoader.getIconForPackage(context, context.getPackageName());
            // No icon, neither installed nor stored in the database, means no toast at all.
            if (bitmap == null) {
                return;
            }
            RoundedBitmapDrawable roundedGameIcon = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            roundedGameIcon.setCircular(true);

            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(ResourceIds.layoutToast, null);
            // A null colorCode keeps the layout's own background; a bad color string or a missing
            // background only logs and keeps it too.
            if (colorCode != null) {
                try {
                    layout.getBackground().setColorFilter(
                            Color.parseColor(colorCode), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    // Set custom colour failed. Ignore.
                    PrivonorLogger.warnWithThrowable("Toaster", "Could not parse color " + colorCode, e);
                }
            }
            ImageView gameIcon = layout.findViewById(ViewIds.appIcon);
            gameIcon.setImageDrawable(roundedGameIcon);
            TextView rewardText = layout.findViewById(ViewIds.rewardText);
            // Formatted with the default locale, so reward 50 gives +50, written in that locale's
            // digits where it uses other digits.
            rewardText.setText(String.format(Locale.getDefault(), "+%d", reward));
            TextView toastText = layout.findViewById(ViewIds.toastText);
            toastText.setText(appName);
            showToastView(context, layout);
        } catch (Throwable throwable) {
            PrivonorLogger.logException("Quokka", throwable);
        }
    }

    public static void showToastView(final Context context, final View view) {
        if ("Allow".equals(SharedPreferencesProvider
                .getString(context, "config_BestPlayOfferwall", ""))) {
            // No toasts are shown when the best play offerwall is allowed
            return;
        }

        // The Toast is created inside the posted Runnable on the main looper, so callers may
        // invoke this from a background thread.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast privonorToast = new Toast(context.getApplicationContext());
                    privonorToast.setView(view);
                    privonorToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    privonorToast.setDuration(Toast.LENGTH_LONG);
                    privonorToast.show();
                } catch (Exception e) {
                    PrivonorLogger.logException("Quokka", e);
                }
            }
        });
    }

    public static void showRewardToastWithIcons(final Context context, String partnerPackageName, long reward, String appName, String colorCode) {
        if ("Allow".equals(SharedPreferencesProvider
                .getString(context, "config_BestPlayOfferwall", ""))) {
            // No toasts are shown when the best play offerwall is allowed
            return;
        }
        try {
            Bitmap partnerGameIcon = IconLoader.getIconForPackage(context, partnerPackageName);
            Bitmap gameIcon = IconLoader.getIconForPackage(context, context.getPackageName());

            // Both icons are required; if either is missing, no toast is shown.
            if (partnerGameIcon == null || gameIcon == null) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(ResourceIds.layoutToastWithIcons, null);
            if (colorCode != null) {
                try {
                    layout.getBackground().setColorFilter(
                            Color.parseColor(colorCode), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    // Set custom colour failed. Ignore.
                    PrivonorLogger.warnWithThrowable("Toaster", "Could not parse color " + colorCode, e);
                }
            }

            // The view found by ViewIds.appIcon gets this app's own icon, and the one found by
            // ViewIds.partnerAppIcon gets the partner's.
            ImageView gameIconView = layout.findViewById(ViewIds.appIcon);
            RoundedBitmapDrawable roundedGameIcon = RoundedBitmapDrawableFactory.create(context.getResources(), gameIcon);
            roundedGameIcon.setCircular(true);
            gameIconView.setImageDrawable(roundedGameIcon);

            ImageView partnerGameIconView = layout.findViewById(ViewIds.partnerAppIcon);
            RoundedBitmapDrawable roundedPartnerGameIcon = RoundedBitmapDrawableFactory.create(context.getResources(), partnerGameIcon);
            roundedPartnerGameIcon.setCircular(true);
            partnerGameIconView.setImageDrawable(roundedPartnerGameIcon);

            TextView rewardText = layout.findViewById(ViewIds.rewardText);
            rewardText.setText(String.format(Locale.getDefault(), "+%d", reward));
            TextView toastText = layout.findViewById(ViewIds.toastText);
            toastText.setText(appName);
            showToastView(context, layout);
        } catch (Exception e) {
            PrivonorLogger.logException("Quokka", e);
        }
    }

}
