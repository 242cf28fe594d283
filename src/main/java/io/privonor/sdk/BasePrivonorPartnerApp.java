/*
 * The tracking part of a partner app as the backend describes it: package name, campaign and
 * creative set identifiers and the relative click and view URLs that opens and clicks are posted to.
 */
package io.privonor.sdk;

import org.json.JSONObject;

public abstract class BasePrivonorPartnerApp {
    public final String packageName;
    public final String campaignUuid;
    public final String creativeSetUuid;
    public final String clickUrl;
    public final String viewUrl;

    protected BasePrivonorPartnerApp(JSONObject json) {
        packageName = json.optString("PackageName", null);
        campaignUuid = json.optString("CampaignUUID", null);
        creativeSetUuid = json.optString("CreativeSetUUID", null);
        clickUrl = json.optString("ClickURL", null);
        viewUrl = json.optString("ViewURL", null);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCampaignUuid() {
        return campaignUuid;
    }

    public String getCreativeSetUuid() {
        return creativeSetUuid;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getViewUrl() {
        return viewUrl;
    }
}
