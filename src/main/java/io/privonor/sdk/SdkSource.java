/*
 * Remembers which wrapper the host uses the SDK from ("Java", "Unity", ...); sent to the backend
 * as Privonor-SDKWrapper.
 */
package io.privonor.sdk;

import android.content.Context;

public final class SdkSource {

    public static void save(Context context, String source) {
        new SharedPreferencesProvider.PrefEditor().putString("sdk_source", source).apply(context);
    }

    public static String getWrapperName(Context context) {
        return SharedPreferencesProvider.getString(context, "sdk_source", "Java");
    }
}
