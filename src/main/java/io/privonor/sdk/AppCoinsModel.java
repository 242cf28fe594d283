/*
 * Holds one app's coin count, parsed from a backend JSON object by reading "AppID" as a string and
 * "Coins" as an int.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type App coins model.
 */
public class AppCoinsModel extends BasePrivonorModel {

    /**
     * App ID
     */
    public String appId;

    /**
     * Number of coins.
     */
    public int coins;

    /**
     * Instantiates a new App coins model.
     *
     * @param jsonObject the json object
     * @throws JSONException the json exception
     */
    public AppCoinsModel(JSONObject jsonObject) throws JSONException {
        // getString and getInt throw JSONException for a missing key or an unconvertible value, so
        // construction fails as a whole.
        appId = jsonObject.getString("AppID");
        coins = jsonObject.getInt("Coins");
    }
}
