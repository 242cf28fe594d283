/*
 * Adapts a ResultCallback to NetworkRequestRetrier. Each HTTP result is passed to retry together
 * with its request id, the retrier's handler and the response listener, and retry decides what
 * happens next.
 */
package io.privonor.sdk;

import io.privonor.sdk.HttpClient.ResultCallback;

public class ResultCallbackAdapter implements ResultCallback {

    public final NetworkRequestRetrier handler;

    public final int requestId;

    public final NetworkRequestRetrier.ResponseCallback listener;

    public ResultCallbackAdapter(NetworkRequestRetrier handler, int requestId,
                          NetworkRequestRetrier.ResponseCallback listener) {
        this.handler = handler;
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(HttpResult httpResult) {
        try {
            // Exceptions from retry are logged, not rethrown.
            handler.retry(requestId, httpResult, NetworkRequestRetrier.getHandler(handler), listener);
        } catch (Exception e) {
            PrivonorLogger.warnWithThrowable("PrivonorBackend", "Error running results", e);
        }
    }

    @Override
    public void onError(Exception e) {
        // Only logs; the listener is not told about the failure.
        PrivonorLogger.warnWithThrowable("PrivonorBackend", "Error running results", e);
    }
}
