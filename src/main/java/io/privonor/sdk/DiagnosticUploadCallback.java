/*
 * Completes the pending result of a diagnostics upload once the backend answers. A response with a
 * non-empty UUID and a parseable UploadedAt time yields a result bundle. Otherwise, or on a
 * network error, the result carries no bundle. Both paths set RESULT_OK with the current time in
 * milliseconds as data, then call finish.
 */
package io.privonor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Date;

import org.json.JSONObject;


public class DiagnosticUploadCallback extends BackendRequest {

    public final PrivonorActionReceiver.DiagnosticsRunnable.UploadRunnable uploadRunnable;

    public DiagnosticUploadCallback(PrivonorActionReceiver.DiagnosticsRunnable.UploadRunnable uploadRunnable, Context context) {
        super(context);
        this.uploadRunnable = uploadRunnable;
    }

    @Override
    public void onResponse(JSONObject response) {
        Bundle result = null;
        try {
            String uploadUuid = response.optString("UUID");
            Date uploadTimestamp = SdkUtils.parseDate(response.optString("UploadedAt"));
            // Both the UUID and the parsed date are needed; if either is missing, result stays
            // null.
            if (!SdkUtils.isNullOrEmpty(uploadUuid) && uploadTimestamp != null) {
                result = PrivonorActionReceiver.createResultBundle(uploadRunnable.outer.context, uploadUuid, uploadTimestamp);
            }
        } catch (Exception e) {
            PrivonorLogger.warnWithThrowable("PrivonorActionReceiver", "Exception while parsing backend response", e);
        }

        // Runs even when parsing threw, so the pending result is finished on every response.
        uploadRunnable.outer.pendingResult.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), result);
        uploadRunnable.outer.pendingResult.finish();
    }

    @Override
    public void onError(HttpError error) {
        PrivonorLogger.warnWithThrowable("PrivonorActionReceiver", "Network error on uploading diagnostic data", error);

        uploadRunnable.outer.pendingResult.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), null);
        uploadRunnable.outer.pendingResult.finish();
    }
}
