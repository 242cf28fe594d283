/*
 * Body of the installed-app list upload: whether the user opted out, and per app its first
 * install, partner click data, installer, launcher presence and system flag.
 */
package io.privonor.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class AppListRequest {

    public final boolean optedOut;
    public final List<AppEntry> apps;

    public AppListRequest(boolean optedOut, List<AppEntry> apps) {
        this.optedOut = optedOut;
        this.apps = apps;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AppEntry app : apps) {
            array.put(app.json);
        }
        return new JSONObject().put("OptedOut", optedOut).put("Apps", array);
    }

    public static class AppEntry {
        public final JSONObject json = new JSONObject();

        public AppEntry(String packageName, String firstInstalledAt) throws JSONException {
            json.put("PackageName", packageName).put("FirstInstalledAt", firstInstalledAt);
        }

        public void setPartnerInfo(String clickUuid, String campaignUuid, String source) throws JSONException {
            json.put("ClickUUID", clickUuid).put("CampaignUUID", campaignUuid).put("Source", source);
        }

        public void setInstaller(String installer, boolean userLaunchable) throws JSONException {
            json.put("Installer", installer).put("UserLaunchable", userLaunchable);
        }

        public void setSystemFlag(boolean systemApp) throws JSONException {
            json.put("SystemApp", systemApp);
        }
    }
}
