/*
 * Body of the one-time usage history upload: each app's foreground seconds over the last year.
 */
package io.privonor.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class UsageHistoryRequest {

    public final List<UsageEntry> entries;

    public UsageHistoryRequest(List<UsageEntry> entries) {
        this.entries = entries;
    }

    /**
     * The output shape is
     * {"UsageHistory":[{"AppID":"com.example.app","Seconds":3600,"SystemApp":false}]}, with one
     * object per entry in list order. An empty list gives an empty array.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray history = new JSONArray();
        for (UsageEntry entry : entries) {
            // org.json drops a name put with a null value, so an entry with a null packageName has
            // no AppID field.
            history.put(new JSONObject().put("AppID", entry.packageName).put("Seconds", entry.seconds)
                    .put("SystemApp", entry.systemApp));
        }
        return new JSONObject().put("UsageHistory", history);
    }

    /**
     * This is an immutable value type. The seconds value is written as given, with no unit
     * conversion here.
     */
    public static class UsageEntry {
        public final String packageName;
        public final long seconds;
        public final boolean systemApp;

        public UsageEntry(String packageName, long seconds, boolean systemApp) {
            this.packageName = packageName;
            this.seconds = seconds;
            this.systemApp = systemApp;
        }
    }
}
