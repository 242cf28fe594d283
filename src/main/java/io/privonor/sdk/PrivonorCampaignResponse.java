/*
 * The offerwall campaigns of the user: the partner apps offered, the coins earned so far and the
 * running promotion, if any.
 */
package io.privonor.sdk;

import java.util.List;

public class PrivonorCampaignResponse {

    public final List<PrivonorPartnerApp> partnerApps;
    public final int coinsSum;
    public final PrivonorPromoEvent promoEvent;

    public PrivonorCampaignResponse(List<PrivonorPartnerApp> partnerApps, int coinsSum, PrivonorPromoEvent promoEvent) {
        this.partnerApps = partnerApps;
        this.coinsSum = coinsSum;
        this.promoEvent = promoEvent;
    }

    public List<PrivonorPartnerApp> getPartnerApps() {
        return partnerApps;
    }

    public int getCoinsSum() {
        return coinsSum;
    }

    public PrivonorPromoEvent getPromoEvent() {
        return promoEvent;
    }
}
