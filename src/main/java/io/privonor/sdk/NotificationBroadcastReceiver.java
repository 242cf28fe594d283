/*
 * Receives taps on the SDK's engage notifications: "open_app" launches the app named by "app_id",
 * and the user event in "privonor_user_event" (context JSON in "privonor_user_event_context") is
 * sent to the backend.
 */
package io.privonor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("open_app".equals(intent.getStringExtra("privonor_action"))) {
                SdkUtils.launchApp(context, intent.getStringExtra("app_id"));
            }
            String event = intent.getStringExtra("privonor_user_event");
            if (event != null) {
                String eventContext = intent.getStringExtra("privonor_user_event_context");
                BackendApi.getInstance(context).sendEvent(context, event, "user",
                        eventContext != null ? new JSONObject(eventContext) : null, null, null, true);
            }
        } catch (Exception e) {
            PrivonorLogger.logException("NotificationReceiver", e);
        }
    }
}
