/*
 * Adapts a ResultCallback to NetworkRequestRetrier. Each HTTP result is passed to retry together
 * with its attempt index, the retrier's handler and the response listener, and retry decides what
 * happens next.
 */
package io.privonor.sdk;

import io.privonor.sdk.HttpClient.ResultCallback;

public class ResultCallbackAdapter implements ResultCallback {

    public final NetworkRequestRetrier retrier;

    public final int retry;

    public final NetworkRequestRetrier.ResponseCallback listener;

    public ResultCallbackAdapter(NetworkRequestRetrier retrier, int retry,
                          NetworkRequestRetrier.ResponseCallback listener) {
        this.retrier = retrier;
        this.retry = retry;
        this.listener = listener;
    }

    @Override
    public void onResult(HttpResult httpResult) {
        try {
            // Exceptions from retry are logged, not rethrown.
            retrier.retry(retry, httpResult, NetworkRequestRetrier.getHandler(retrier), listener);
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
