/*
 * Carries a creative set UUID and timestamp as immutable strings and serializes them into a JSON
 * object.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreativeSetInfo {
    public final String creativeSetUuid;
    public final String timestamp;

    public CreativeSetInfo(String creativeSetUuid, String timestamp) {
        this.creativeSetUuid    = creativeSetUuid;
        this.timestamp          = timestamp;
    }

    /**
     * Keys are CreativeSetUUID and Timestamp; a null field drops its key, since JSONObject.put
     * with a null value removes the mapping.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("CreativeSetUUID", this.creativeSetUuid);
        json.put("Timestamp", this.timestamp);

        return json;
    }
}
