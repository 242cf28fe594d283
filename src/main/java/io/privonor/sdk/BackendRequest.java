/*
 * Callback of one backend call. A reply reaches the onResponse overload for its shape (JSON
 * object, JSON array, plain text, or downloaded bytes); a failure reaches onError. The defaults
 * log the reply. The default onError logs the error and, for a server failure (5xx), a fraud
 * refusal (406) or a call that got no HTTP status, throws a PrivonorSecurityException carrying
 * the code, which a synchronous caller (init) catches; other 4xx replies are left to overrides.
 */
package io.privonor.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendRequest {

    public final Context context;

    public BackendRequest(Context context) {
        this.context = context;
    }

    public void onResponse(JSONObject response) {
        PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
    }

    public void onResponse(JSONArray response) {
        PrivonorLogger.debug("PrivonorBackend", "JSONArray " + response);
    }

    public void onResponse(String response) {
        PrivonorLogger.debug("PrivonorBackend", "String " + response);
    }

    public void onResponse(byte[] data) {
        PrivonorLogger.debug("PrivonorBackend", "Data of " + (data != null ? data.length : 0) + " bytes");
    }

    public void onError(HttpError error) {
        int code = error != null ? error.code : 0;
        String message = error != null ? error.getMessage() : "no result";
        PrivonorLogger.warnWithThrowable("PrivonorBackend", "Backend request failed (HTTP " + code + "): " + message, error);
        if (code == 406 || code < 400 || code >= 500) {
            throw new PrivonorSecurityException(code, message, error);
        }
    }
}
