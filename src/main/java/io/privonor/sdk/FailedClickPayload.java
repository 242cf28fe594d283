/*
 * Body of a failed campaign click report: the campaign and click, the URLs tried and the app.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedClickPayload {

    public final String campaignUuid;
    public final String clickUuid;
    public final String redirectUrl;
    public final String viewUrl;
    public final String packageName;
    public final String refClickId;

    public FailedClickPayload(String campaignUuid, String clickUuid, String redirectUrl, String viewUrl, String packageName, String refClickId) {
        this.campaignUuid = campaignUuid;
        this.clickUuid = clickUuid;
        this.redirectUrl = redirectUrl;
        this.viewUrl = viewUrl;
        this.packageName = packageName;
        this.refClickId = refClickId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("CampaignUUID", campaignUuid).put("ClickUUID", clickUuid)
                .put("RedirectURL", redirectUrl).put("ViewURL", viewUrl).put("PackageName", packageName)
                .put("RefClickID", refClickId);
    }
}
