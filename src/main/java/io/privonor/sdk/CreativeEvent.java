/*
 * Body of a campaign click, view or open: the creative set, when it happened and where.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeEvent {

    public final String creativeSetUuid;
    public final String clickTime;
    public final String source;

    public CreativeEvent(String creativeSetUuid, String clickTime, String source) {
        this.creativeSetUuid = creativeSetUuid;
        this.clickTime = clickTime;
        this.source = source;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("CreativeSetUUID", creativeSetUuid).put("ClickTime", clickTime).put("Source", source);
    }
}
