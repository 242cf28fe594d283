/*
 * Runs a click's outcome on the offerwall's UI thread: a link to open (a store link from an
 * install click) is opened (ACTION_VIEW, or the intent an intent: link names); any other text is the click's error and is logged.
 */
package io.privonor.sdk;

import android.content.Intent;
import android.net.Uri;

public class CallbackRunnable implements Runnable {
    public final String value;
    public final PrivonorActivity activity;

    public CallbackRunnable(ActivityNotifier.ExecutionCallback owner, String value, PrivonorActivity activity) {
        this.value = value;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (value == null) {
            return;
        }
        if (!value.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            PrivonorLogger.warn("OfferwallJSI", "Click failed: " + value);
            return;
        }
        try {
            Intent intent = value.startsWith("intent:") ? Intent.parseUri(value, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            PrivonorLogger.error("OfferwallJSI", "Cannot open " + value, e);
        }
    }
}
