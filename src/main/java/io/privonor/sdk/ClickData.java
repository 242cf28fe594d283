/*
 * Holds the click UUID and market link read from a backend click response, both fixed when the
 * object is built.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ClickData} contains information for a clicked link.
 */
public final class ClickData {

    public final String clickUuid;
    public final String marketLink;

    /**
     * Both keys are required; a missing one throws JSONException, so no half-filled instance is
     * ever created.
     */
    public ClickData(JSONObject responseJson) throws JSONException {
        clickUuid = responseJson.getString("ClickUUID");
        marketLink = responseJson.getString("MarketLink");
    }

    /**
     * @return the new click uuid.
     */
    public String getClickUuid() {
        return clickUuid;
    }

    /**
     * @return the market link
     */
    public String getMarketLink() {
        return marketLink;
    }
}
