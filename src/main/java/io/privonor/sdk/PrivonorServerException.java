/*
 * Error reported by the backend: an HTTP failure or a reply of an unexpected kind.
 */
package io.privonor.sdk;

public class PrivonorServerException extends PrivonorException {

    public PrivonorServerException(String message) {
        super(message);
    }

    public PrivonorServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
