/*
 * One campaign of an auto-click reply: its click URL, creative set and campaign.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignEntry {

    public final String clickUrl;
    public final String creativeSetUuid;
    public final String campaignUuid;

    public CampaignEntry(JSONObject json) throws JSONException {
        clickUrl = json.getString("ClickURL");
        creativeSetUuid = json.getString("CreativeSetUUID");
        campaignUuid = json.getString("CampaignUUID");
    }
}
