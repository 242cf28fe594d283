/*
 * Holds a user's gender, day of birth and source, tags them with platform android, and serializes
 * them to JSON.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDemographics extends BasePrivonorModel {
    public final String gender;
    public final String dayOfBirth;
    public final String source;
    public final String platform;

    public UserDemographics(String gender, String dayOfBirth, String source) {
        this.gender = gender;
        this.dayOfBirth = dayOfBirth;
        this.source = source;
        this.platform = "android";
    }

    /**
     * A null field drops its key, because JSONObject.put with a null value removes the mapping.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Gender", this.gender);
        json.put("DayOfBirth", this.dayOfBirth);
        json.put("Source", this.source);
        json.put("Platform", this.platform);

        return json;
    }
}
