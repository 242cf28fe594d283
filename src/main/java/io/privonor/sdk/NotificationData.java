/*
 * Reads AppID, Title and Message from a JSON object into public fields.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object holding the app id, title and message of a notification
 */
public class NotificationData extends BasePrivonorModel {
    public String appId;
    public String title;
    public String message;

    /**
     * getString throws JSONException when a key is missing, so construction fails.
     */
    public NotificationData(JSONObject json) throws JSONException {
        appId = json.getString("AppID");
        title = json.getString("Title");
        message = json.getString("Message");
    }

}
