/*
 * The backend's reply to the init call, read from JSON: user ids, flags, remote-log token, the
 * user's demographics as the backend holds them, configs and bundle configs (Name/Value arrays),
 * the terms record, and the offerwall bundles to download. Applied by SdkInitTask.applyInitResponse.
 */
package io.privonor.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse extends BasePrivonorModel {
    public final String userUuid;
    public final String externalUserId;
    public final boolean newUser;
    public final boolean pirRewardsSupported;
    public final String logToken;
    public final boolean aoFlag;
    public final boolean bmFlag;
    public final boolean amFlag;
    public final boolean aucceFlag;
    public final String gender;
    public final String dayOfBirth;
    public final JSONArray configs;
    public final JSONObject tosJson;
    public final boolean downloadBundles;
    public final List<BundleInfo> bundles = new ArrayList<>();
    public final JSONArray bundleConfigs;

    public InitResponse(JSONObject json) throws JSONException {
        userUuid = json.optString("UserUUID", null);
        externalUserId = json.optString("ExternalUserID", null);
        newUser = json.optBoolean("NewUser");
        pirRewardsSupported = json.optBoolean("PirRewardsSupported");
        logToken = json.optString("LogToken", null);
        aoFlag = json.optBoolean("AoFlag");
        bmFlag = json.optBoolean("BmFlag");
        amFlag = json.optBoolean("AmFlag");
        aucceFlag = json.optBoolean("AucceFlag");
        gender = json.optString("Gender", null);
        dayOfBirth = json.optString("DayOfBirth", null);
        configs = json.optJSONArray("Configs");
        tosJson = json.optJSONObject("Terms");
        downloadBundles = json.optBoolean("DownloadBundles");
        JSONArray bundleArray = json.optJSONArray("Bundles");
        for (int i = 0; bundleArray != null && i < bundleArray.length(); i++) {
            bundles.add(new BundleInfo(bundleArray.getJSONObject(i)));
        }
        bundleConfigs = json.optJSONArray("BundleConfigs");
    }
}
