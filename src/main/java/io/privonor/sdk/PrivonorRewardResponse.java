/*
 * The user's offerwall reward as the backend reports it: the coins earned.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivonorRewardResponse {

    public final int coins;

    public PrivonorRewardResponse(JSONObject response) throws JSONException {
        coins = response.getInt("CoinsSum");
    }

    public int getCoins() {
        return coins;
    }
}
