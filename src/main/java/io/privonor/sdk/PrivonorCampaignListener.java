/*
 * Receives the result of fetching the offerwall campaigns.
 */
package io.privonor.sdk;

public interface PrivonorCampaignListener {
    void onCampaignsReceived(PrivonorCampaignResponse response);

    void onCampaignsReceivedError(PrivonorCampaignResponseError error);
}
