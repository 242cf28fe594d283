/*
 * Body of the diagnostics calls: the dashboard token, SDK hash and device identifiers; for an
 * upload also the device facts and the SDK's state in this app (preferences and database log).
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DiagnosticRequest {

    public final Map<String, Object> values = new LinkedHashMap<>();

    public DiagnosticRequest(String token, String sdkHash, String deviceId, String deviceUUID) {
        values.put("Token", token);
        values.put("SDKHash", sdkHash);
        values.put("DeviceID", deviceId);
        values.put("DeviceUUID", deviceUUID);
    }

    public DiagnosticRequest withDeviceInfo() {
        values.put("Manufacturer", Build.MANUFACTURER);
        values.put("DeviceModel", Build.MODEL);
        values.put("DeviceName", Build.DEVICE);
        values.put("ApiLevel", Build.VERSION.SDK_INT);
        values.put("IsRooted", SdkUtils.isRooted());
        return this;
    }

    public DiagnosticRequest attach(Context context) {
        values.put("AppID", context.getPackageName());
        values.put("SDKVersion", Privonor.getVersion());
        values.put("UsageAllowed", SdkUtils.isUsagePermissionGranted(context));
        values.put("Preferences", new JSONObject(SharedPreferencesProvider.getAll(context)));
        values.put("DatabaseLog", new JSONArray(DatabaseContentProvider.logs));
        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            json.put(value.getKey(), value.getValue());
        }
        return json;
    }
}
