/*
 * Receives the result of fetching the user's offerwall reward.
 */
package io.privonor.sdk;

public interface PrivonorRewardListener {
    void onUserReceivesReward(PrivonorRewardResponse response);

    void onUserReceivesRewardError(PrivonorRewardResponseError error);
}
