/*
 * Unchecked failure with a numeric code: an HTTP status from the backend, or 8xx for a request
 * the SDK could not build or read. Init maps the code to the error its listener gets.
 */
package io.privonor.sdk;

public class PrivonorSecurityException extends RuntimeException {

    public final int code;

    public PrivonorSecurityException(int code, String message) {
        this(code, message, null);
    }

    public PrivonorSecurityException(int code, Throwable cause) {
        this(code, cause != null ? cause.getMessage() : null, cause);
    }

    public PrivonorSecurityException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
