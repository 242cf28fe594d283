/*
 * Body of a user or system event: name, tag, session, time, the app, and the caller's data and
 * custom tracking data.
 */
package io.privonor.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPayload {

    public final String appId;
    public final String eventName;
    public final String tag;
    public final String sessionId;
    public final JSONObject additionalData;
    public final JSONObject customTrackingData;
    public final long createdAt = System.currentTimeMillis();

    public EventPayload(Context context, String eventName, String tag, String sessionId, JSONObject additionalData, JSONObject customTrackingData) {
        this.appId = context.getPackageName();
        this.eventName = eventName;
        this.tag = tag;
        this.sessionId = sessionId;
        this.additionalData = additionalData;
        this.customTrackingData = customTrackingData;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("Name", eventName).put("Tag", tag).put("SessionID", sessionId)
                .put("CreatedAt", SdkUtils.formatDate(createdAt)).put("AppID", appId)
                .put("Data", additionalData).put("CustomTrackingData", customTrackingData);
    }
}
