/*
 * Error on the SDK's side of a call: a refused state check, a bad argument or an unreadable reply.
 */
package io.privonor.sdk;

public class PrivonorClientException extends PrivonorException {

    public PrivonorClientException(String message) {
        super(message);
    }

    public PrivonorClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
