/*
 * Checked error the SDK hands to its listeners and callbacks; client and server errors extend it.
 */
package io.privonor.sdk;

public class PrivonorException extends Exception {

    public PrivonorException(String message) {
        super(message);
    }

    public PrivonorException(Throwable cause) {
        super(cause);
    }

    public PrivonorException(String message, Throwable cause) {
        super(message, cause);
    }
}
