/*
 * Builds a model from a JSON reply through the model class's (JSONObject) constructor.
 */
package io.privonor.sdk;

import org.json.JSONObject;

public final class ModelFactory {

    public static BasePrivonorModel parseModel(JSONObject json, Class<? extends BasePrivonorModel> modelClass) throws Exception {
        return modelClass.getConstructor(JSONObject.class).newInstance(json);
    }
}
