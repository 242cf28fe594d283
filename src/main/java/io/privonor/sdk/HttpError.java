/*
 * A failed HTTP call: the status code and body of an error reply, or the exception that stopped
 * the call (code 0). The body is also the message, so callers may parse either as JSON.
 */
package io.privonor.sdk;

public class HttpError extends Exception {

    public final int code;
    public final String body;

    public HttpError(Throwable cause) {
        super(cause);
        this.code = 0;
        this.body = null;
    }

    public HttpError(String message) {
        this(message, 0);
    }

    public HttpError(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
        this.body = null;
    }

    public HttpError(String body, int code) {
        super(body);
        this.code = code;
        this.body = body;
    }
}
