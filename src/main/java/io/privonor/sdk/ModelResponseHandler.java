/*
 * Backend handler that turns a JSON response into a model of modelClass and sends it through
 * init-response processing. onResponse runs the superclass handling, validates the class, parses
 * with ModelFactory and applies the result with SdkInitTask.applyInitResponse (FraudStatus.NONE).
 */
package io.privonor.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * The type Privonor response handler.
 *
 * @param <T> the type parameter
 */
public abstract class ModelResponseHandler<T> extends BackendRequest {

    public final Class<T> modelClass;

    public ModelResponseHandler(Context context, Class<T> modelClass) {
        super(context);
        this.modelClass = modelClass;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        super.onResponse(jsonObject);
        if (modelClass == null) {
            throw new IllegalArgumentException("Make sure you pass the intended class");
        }
        // Only direct subclasses of BasePrivonorModel pass, so a class extending another model
        // subclass is rejected. These IllegalArgumentExceptions leave onResponse, unlike the
        // errors caught below.
        if (!modelClass.getSuperclass().equals(BasePrivonorModel.class)) {
            throw new IllegalArgumentException("You must extend BasePrivonorModel class");
        }

        try {
            Class<? extends BasePrivonorModel> modelSubclass = modelClass.asSubclass(BasePrivonorModel.class);
            BasePrivonorModel model = ModelFactory.parseModel(jsonObject, modelSubclass);
            // The model must be an InitResponse. A ClassCastException, like any parse or
            // processing error, is only logged.
            InitResponse initResponse = (InitResponse) model;
            SdkInitTask.applyInitResponse(context, initResponse, FraudStatus.NONE, false);
        } catch (Exception e) {
            PrivonorLogger.error("PrivonorBackend", "Error parsing", e);
        }
    }
}
