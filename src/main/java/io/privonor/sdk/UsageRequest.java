/*
 * Body of a usage upload: one item per foreground interval of an app.
 */
package io.privonor.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class UsageRequest {

    public final List<UsageItem> items;

    public UsageRequest(List<UsageItem> items) {
        this.items = items;
    }

    /**
     * The output shape is
     * {"Usages":[{"AppID":"com.example.app","Start":"…","Stop":"…","PartnerApp":true}]}, one
     * object per item in list order, and an empty list gives an empty array.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray usages = new JSONArray();
        for (UsageItem item : items) {
            // Start and stop are strings passed through unchanged, so their format is whatever the
            // caller built. A null field is left out, because org.json drops null values.
            usages.put(new JSONObject().put("AppID", item.packageName).put("Start", item.start)
                    .put("Stop", item.stop).put("PartnerApp", item.partnerApp));
        }
        return new JSONObject().put("Usages", usages);
    }

    /**
     * One interval of one app; partnerApp is sent as its own flag beside the interval.
     */
    public static class UsageItem {
        public final String packageName;
        public final String start;
        public final String stop;
        public final boolean partnerApp;

        public UsageItem(String packageName, String start, String stop, boolean partnerApp) {
            this.packageName = packageName;
            this.start = start;
            this.stop = stop;
            this.partnerApp = partnerApp;
        }
    }
}
