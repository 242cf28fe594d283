/*
 * Turns PrivonorParams into the query map of a backend call (a fresh, writable map; empty for
 * none) and builds the parameters of the deprecated protection init.
 */
package io.privonor.sdk;

import java.util.HashMap;
import java.util.Map;

public final class ParamsFactory {

    public static Map<String, String> toParamMap(PrivonorParams params) {
        return params != null ? new HashMap<>(params.values) : new HashMap<>();
    }

    public static PrivonorParams create(String googleProjectId, String googleApiKey) {
        return new PrivonorParams.Builder().put("google_project_id", googleProjectId)
                .put("google_api_key", googleApiKey).build();
    }
}
