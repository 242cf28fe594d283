/*
 * Posts a creative set click, built from its UUID and custom user id, as JSON to a given tracking
 * URL. trackClick sends it with a plain BackendRequest. trackClickWithCallback wraps the handler
 * so the result reaches a ResultCallback as ClickData or as an error. Both return silently on a
 * null context and file an error report on an empty URL.
 */
package io.privonor.sdk;

import android.content.Context;


import org.json.JSONObject;

public final class S2sClickTracker {

    public static void trackClick(Context context, String s2sUrl, String creativeSetUUID, String customUserId) throws Exception {
        if (context == null) {
            return;
        }
        // An empty URL is reported, not thrown, and no request is made.
        if (SdkUtils.isNullOrEmpty(s2sUrl)) {
            ErrorReport.create("s2s_tracking")
                    .setMessage("s2sClickUrl is missing")
                    .putString("creativeSetUUID", creativeSetUUID)
                    .addDatabaseLog()
                    .send();
            return;
        }
        JSONObject jsonData = new CreativeSetInfo(creativeSetUUID, customUserId).toJson();
        BackendRequest handler = new BackendRequest(context);
        BackendApi backendApi = BackendApi.getInstance(context);
        backendApi.postJson(
                context,
                s2sUrl,
                jsonData,
                true,
                handler
        );
    }

    public static void trackClickWithCallback(
            Context context,
            String s2sClickUrl,
            String creativeSetUUID,
            String customUserId,
            ResultCallback<ClickData> clickCallback
    ) throws Exception {
        // On these early returns the callback is never called.
        if (context == null) {
            return;
        }
        if (SdkUtils.isNullOrEmpty(s2sClickUrl)) {
            ErrorReport.create("s2s_tracking")
                    .setMessage("s2sClickUrl is missing")
                    .putString("creativeSetUUID", creativeSetUUID)
                    .addDatabaseLog()
                    .send();
            return;
        }
        JSONObject jsonData = new CreativeSetInfo(creativeSetUUID, customUserId).toJson();
        // The anonymous handler captures clickCallback and creativeSetUUID, so both
        // parameters must stay effectively final.
        BackendRequest handler = new BackendRequest(context) {
            @Override
            public void onError(final HttpError backendError) {
                try {
                    // The base handling runs first. If it throws, the callback gets that exception
                    // instead of the wrapped backend error.
                    super.onError(backendError);
                    if (clickCallback != null) {
                        clickCallback.onError(new PrivonorException(backendError.getMessage(), backendError.getCause()));
                    }
                } catch (Exception e) {
                    if (clickCallback != null) {
                        clickCallback.onError(e);
                    }
                }
            }

            @Override
            public void onResponse(final JSONObject response) {
                // super.onResponse runs outside the try, so an exception from it skips the
                // callback.
                super.onResponse(response);
                try {
                    ClickData callbackData = new ClickData(response);
                    if (clickCallback != null) {
                        clickCallback.onSuccess(callbackData);
                    }
                } catch (Exception e) {
                    // Any failure to build ClickData is reported with the raw response and also
                    // passed to the callback.
                    ErrorReport.create("s2s_tracking")
                            .setMessage("bad Response")
                            .putString("creativeSetUUID", creativeSetUUID)
                            .putString("response", response.toString())
                            .addDatabaseLog()
                            .send();
                    if (clickCallback != null) {
                        clickCallback.onError(e);
                    }
                }
            }
        };
        BackendApi backendApi = BackendApi.getInstance(context);
        backendApi.postJson(
                context,
                s2sClickUrl,
                jsonData,
                true,
                handler
        );
    }
}
