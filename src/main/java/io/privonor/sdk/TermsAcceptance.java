/*
 * Parses a terms-acceptance record from JSON into public fields.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsAcceptance extends BasePrivonorModel {
    public boolean accepted;
    public String acceptanceDate;
    public int acceptanceVersion;

    /**
     * Accepted is always required; AcceptanceDate and AcceptanceVersion are read only when it is
     * true, otherwise they stay null and 0. A missing required key throws JSONException.
     */
    public TermsAcceptance(JSONObject json) throws JSONException {
        this.accepted = json.getBoolean("Accepted");
        if (this.accepted) {
            this.acceptanceDate = json.getString("AcceptanceDate");
            this.acceptanceVersion = json.getInt("AcceptanceVersion");
        }
    }
}
