/*
 * Remote log client that init installs when the backend sends a log token. Each record (tag,
 * message, stack trace, severity, attributes and the device context) is posted as JSON to the
 * backend's log endpoint with the token in a header; a failed post is only logged locally.
 */
package io.privonor.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogClient {

    public final DeviceInfo deviceInfo;
    public final String source;
    public final String logToken;
    public final LogAttributes attributes;

    public LogClient(DeviceInfo deviceInfo, String source, String logToken) {
        this(deviceInfo, source, logToken, new LogAttributes(new HashMap<>()));
    }

    private LogClient(DeviceInfo deviceInfo, String source, String logToken, LogAttributes attributes) {
        this.deviceInfo = deviceInfo;
        this.source = source;
        this.logToken = logToken;
        this.attributes = attributes;
    }

    public LogClient withAttributes(LogAttributes attributes) {
        return new LogClient(deviceInfo, source, logToken, attributes);
    }

    public void log(String tag, String message, Throwable throwable, Severity severity) throws JSONException {
        JSONObject record = new JSONObject()
                .put("Source", source)
                .put("Tag", tag)
                .put("Message", message)
                .put("Severity", severity.toString())
                .put("Stacktrace", throwable != null ? Log.getStackTraceString(throwable) : null)
                .put("Attributes", new JSONObject(attributes.values))
                .put("Device", deviceInfo != null ? deviceInfo.toJson() : null);
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");
        headers.put("Privonor-LogToken", logToken);
        HttpClient.executeAsync(new HttpRequest("POST", ApiUrls.buildUrl("/v1/sdk/log"), headers, null, record.toString()),
                new HttpClient.ResultCallback() {
                    @Override
                    public void onResult(HttpResult result) {
                        if (!result.isSuccessful()) {
                            Log.w("PrivonorLog", "Log record not accepted (HTTP " + result.getStatusCode() + ")");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w("PrivonorLog", "Could not send log record", e);
                    }
                });
    }
}
