/*
 * Sends one HTTP request and repeats it while it fails, up to three attempts, then passes the
 * final result and the backend handler to a ResponseCallback. In sync mode, execute loops on the
 * calling thread. In async mode, execute hands a ResultCallbackAdapter with attempt index 0 to the
 * HTTP client, and retry carries the count forward. shouldRetry decides which failures may be
 * repeated at all.
 */
package io.privonor.sdk;


/**
 * This class sends backend requests specified by {@link HttpRequest} and retries them after failure.
 * A request is sent at most 3 times while it fails, either synchronously or asynchronously.
 *
 * Call {@link #execute(ResponseCallback)} or {@link #retry(int, HttpResult, BackendRequest, ResponseCallback)} to start.
 */

public class NetworkRequestRetrier {

    public final HttpRequest request;
    public final BackendRequest handler;
    public final boolean async;

    /**
     * Instantiate object with request parameters.
     *
     * @param request backend request
     * @param async should do asynchronous calls
     * @param handler backend request handler, will be used as callback parameter
     */
    public NetworkRequestRetrier(final HttpRequest request, final boolean async, final BackendRequest handler) {
        this.request = request;
        this.async = async;
        this.handler = handler;
    }

    /**
     * Returns the backend request handler of the given retrier.
     */
    public static BackendRequest getHandler(NetworkRequestRetrier retrier) {
        return retrier.handler;
    }

    /**
     * This method sends the request and sends it again while it fails, at most 3 times in total.
     *
     * @param callback to execute after result is received
     * @throws Exception if the callback throws
     */
    public void execute(ResponseCallback callback) throws Exception {
        if (!async) {
            // retry counts failed attempts only, so the loop ends when shouldRetry says no or
            // after the third failure. Example: fail, fail, fail gives retry 1, 2, 3, and the
            // third failed result goes to the callback. Fail then succeed stops after the second
            // attempt, because shouldRetry is false for a success.
            int retry = 0;
            HttpResult result;
            do {
                String requestName = request != null ? request.getUrl() : "null";
                PrivonorLogger.debug("PrivonorBackend", "Retry " + retry + " for network request " + requestName);
                result = HttpClient.executeSync(request);
                if (!result.isSuccessful()) {
                    retry++;
                }
            } while (shouldRetry(request, result) && retry < 3);

            if (callback != null) {
                callback.onResponse(result, handler);
            }
        } else {
            HttpClient.executeAsync(
                    request,
                    new ResultCallbackAdapter(this, 0, callback)
            );
        }

    }

    /**
     * Was designed to work as a callback loop
     * @param retry index of retrying the request
     * @param result result of the last request
     * @param handler backend request handler, will be used as callback parameter
     * @param callback to execute after result is received
     * @throws Exception if the callback throws
     */
    public void retry(int retry, HttpResult result, BackendRequest handler, ResponseCallback callback) throws Exception {
        String requestName = request != null ? request.getUrl() : "null";
        PrivonorLogger.debug("PrivonorBackend", "Retry " + retry + " for network request " + requestName);

        // A missing result counts as a failure. Example: called with retry 2 and a failed result,
        // retry becomes 3, so no new request is sent and the callback gets that result.
        if (result == null || !result.isSuccessful()) {
            retry++;
        }

        if (shouldRetry(request, result) && retry < 3) {

            HttpClient.executeAsync(
                    request,
                    new ResultCallbackAdapter(this, retry, callback)
            );

        } else {

            if (callback != null) {
                // The callback receives the handler passed to this method, which may differ from
                // the field.
                callback.onResponse(result, handler);
            }

        }
    }

    public final boolean shouldRetry(HttpRequest request, HttpResult result) {
        // A null result is always retryable, within the attempt limit.
        if (result == null) {
            return true;
        }
        // 406 is checked before anything else, so it is never repeated, even for a request with no
        // URL.
        if (result.getStatusCode() == 406) {
            PrivonorLogger.debug("PrivonorBackend", "Response has code 406 (fraud), so don't retry");
            return false;
        }
        if (request == null) {
            return !result.isSuccessful();
        }
        String url = request.getUrl();
        // Requests whose URL contains "payout" are never repeated, so such a request is sent only
        // once even when it fails.
        if (url != null && url.contains("payout")) {
            PrivonorLogger.debug("PrivonorBackend", "Response is from a payout request, so don't retry");
            return false;
        }
        return !result.isSuccessful();
    }

    /**
     * Callback which should be executed after the http call
     */
    public interface ResponseCallback {
        /**
         * Called with the final result once no more retries are made
         * @param result result of the http call
         * @param handler backend request handler, will be used as callback parameter
         * @throws Exception if anything went wrong
         */
        void onResponse(HttpResult result, BackendRequest handler) throws Exception;
    }
}
