/*
 * A partner app offered on the offerwall, as the backend sends it: the tracking fields of
 * BasePrivonorPartnerApp plus title, targeting group and reward configs (one RewardEntry
 * per level). fromJsonArray reads the "Apps" array of a campaign reply; toPartnerApp gives the
 * stored form.
 */
package io.privonor.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PrivonorPartnerApp extends BasePrivonorPartnerApp {
    public final String appName;
    public final String targetingGroupUuid;
    public final List<RewardEntry> rewards = new ArrayList<>();

    public PrivonorPartnerApp(JSONObject json) throws JSONException {
        super(json);
        if (packageName == null) {
            throw new JSONException("partner app without PackageName: " + json);
        }
        appName = json.optString("AppTitle", null);
        targetingGroupUuid = json.optString("TargetingGroupUUID", null);
        JSONArray configs = json.optJSONArray("RewardConfigs");
        for (int i = 0; configs != null && i < configs.length(); i++) {
            JSONObject config = configs.getJSONObject(i);
            RewardEntry entry = new RewardEntry();
            entry.setPackageName(packageName);
            entry.setLevel(config.optInt("Level"));
            entry.setSeconds(config.optLong("Seconds"));
            entry.setValue(config.optLong("Coins"));
            entry.setCurrency(config.optString("Currency"));
            rewards.add(entry);
        }
    }

    public static PrivonorPartnerApp fromJson(JSONObject json) throws JSONException {
        return new PrivonorPartnerApp(json);
    }

    public static List<PrivonorPartnerApp> fromJsonArray(JSONObject response) throws JSONException {
        List<PrivonorPartnerApp> apps = new ArrayList<>();
        JSONArray array = response.optJSONArray("Apps");
        for (int i = 0; array != null && i < array.length(); i++) {
            apps.add(fromJson(array.getJSONObject(i)));
        }
        return apps;
    }

    public String getName() {
        return appName;
    }

    public String getTargetingGroupUuid() {
        return targetingGroupUuid;
    }

    public List<RewardEntry> getRewards() {
        return rewards;
    }

    /** The stored form; an app already stored keeps its install and usage state (pass it as stored, else null). */
    public PartnerApp toPartnerApp(PartnerApp stored) {
        PartnerApp app = stored != null ? stored : new PartnerApp();
        app.setPackageName(packageName);
        app.setAppName(appName);
        app.setCampaignUuid(campaignUuid);
        app.setCreativeSetUuid(creativeSetUuid);
        app.setTargetingGroupUuid(targetingGroupUuid);
        app.setClickUrl(clickUrl);
        app.setViewUrl(viewUrl);
        return app;
    }
}
