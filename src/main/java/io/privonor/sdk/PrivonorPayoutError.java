/*
 * Why a payout failed: the backend's error code (from a refused payout) and/or the client or
 * server error behind it.
 */
package io.privonor.sdk;

public class PrivonorPayoutError extends PrivonorException {

    public final int code;

    public PrivonorPayoutError(int code) {
        super("payout refused with code " + code);
        this.code = code;
    }

    public PrivonorPayoutError(PrivonorException cause) {
        this(0, cause);
    }

    public PrivonorPayoutError(int code, PrivonorException cause) {
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
