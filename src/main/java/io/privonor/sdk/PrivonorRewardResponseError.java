/*
 * Why a reward could not be fetched; the cause is the client or server error behind it.
 */
package io.privonor.sdk;

public class PrivonorRewardResponseError extends PrivonorException {

    public PrivonorRewardResponseError(PrivonorException cause) {
        super(cause.getMessage(), cause);
    }
}
