/*
 * Parses a bundle's URL, version and checksum from JSON into immutable fields.
 */
package io.privonor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleInfo extends BasePrivonorModel {
    public final String bundleUrl;
    public final int bundleVersion;
    public final String bundleCheckSum;

    /**
     * All three keys are required; a missing or mistyped one throws JSONException.
     */
    public BundleInfo(JSONObject json) throws JSONException {
        this.bundleUrl = json.getString("BundleURL");
        this.bundleVersion = json.getInt("BundleVersion");
        this.bundleCheckSum = json.getString("BundleCheckSum");
    }
}
