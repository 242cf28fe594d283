/*
 * Outcome of one HTTP call: the status code and either the reply body or an HttpError.
 */
package io.privonor.sdk;

public class HttpResult {

    public final int statusCode;
    public final String body;
    public final HttpError error;

    public HttpResult(int statusCode, String body, HttpError error) {
        this.statusCode = statusCode;
        this.body = body;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null && statusCode >= 200 && statusCode < 300;
    }

    public String getBody() {
        return body;
    }

    public HttpError getError() {
        return error;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
