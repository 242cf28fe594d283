/*
 * The promotion a campaign reply may carry under "PromoEvent": its title, coin multiplier and
 * end; valid while it names a title, multiplies and has not ended.
 */
package io.privonor.sdk;

import org.json.JSONObject;

import java.util.Date;

public class PrivonorPromoEvent {

    public final String title;
    public final double multiplier;
    public final Date endsAt;

    public PrivonorPromoEvent(JSONObject response) {
        JSONObject event = response.optJSONObject("PromoEvent");
        title = event != null ? event.optString("Title", null) : null;
        multiplier = event != null ? event.optDouble("Multiplier", 0) : 0;
        endsAt = event != null ? SdkUtils.parseDate(event.optString("EndsAt")) : null;
    }

    public boolean isValid() {
        return title != null && multiplier > 0 && endsAt != null && endsAt.after(new Date());
    }
}
