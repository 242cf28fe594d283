/*
 * Flags for the SDK's notification PendingIntents: update the current one, and say mutability as
 * Android 12 and later require.
 */
package io.privonor.sdk;

import android.app.PendingIntent;
import android.os.Build;

public final class PendingIntentUtils {

    public static int getPendingIntentFlagsCompat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
