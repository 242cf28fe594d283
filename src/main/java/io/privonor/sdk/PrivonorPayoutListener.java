/*
 * Receives the result of a payout request: the coins paid out, or the error.
 */
package io.privonor.sdk;

public interface PrivonorPayoutListener {
    void onPayoutExecuted(int coins);

    void onPayoutError(PrivonorPayoutError error);
}
