/*
 * Why the offerwall campaigns could not be fetched; the cause is the client or server error.
 */
package io.privonor.sdk;

public class PrivonorCampaignResponseError extends PrivonorException {

    public PrivonorCampaignResponseError(PrivonorException cause) {
        super(cause.getMessage(), cause);
    }
}
