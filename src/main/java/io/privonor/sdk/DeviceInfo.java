/*
 * Device context attached to remote log records: battery, display, device details, flags, ids
 * (device id "c" and user UUID "f" from the given reader) and the host app's package facts.
 */
package io.privonor.sdk;

import android.content.pm.PackageInfo;
import android.graphics.Point;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    public final String deviceId;
    public final String userUuid;
    public final double batteryLevel;
    public final Point displaySize;
    public final boolean charging;
    public final String deviceDetails;
    public final boolean deviceFlagged;
    public final String androidId;
    public final String packageName;
    public final CharSequence applicationLabel;
    public final String appVersionName;
    public final long appVersionCode;

    public DeviceInfo(SharedPreferencesProvider.PrefReader reader, double batteryLevel, Point displaySize, boolean charging,
                      String deviceDetails, boolean deviceFlagged, String androidId, String packageName,
                      CharSequence applicationLabel, PackageInfo packageInfo) {
        this.deviceId = reader.getString("c", null);
        this.userUuid = reader.getString("f", null);
        this.batteryLevel = batteryLevel;
        this.displaySize = displaySize;
        this.charging = charging;
        this.deviceDetails = deviceDetails;
        this.deviceFlagged = deviceFlagged;
        this.androidId = androidId;
        this.packageName = packageName;
        this.applicationLabel = applicationLabel;
        this.appVersionName = packageInfo != null ? packageInfo.versionName : null;
        this.appVersionCode = packageInfo != null ? packageInfo.versionCode : 0L;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("DeviceID", deviceId)
                .put("UserUUID", userUuid)
                .put("BatteryLevel", batteryLevel)
                .put("Charging", charging)
                .put("Display", displaySize != null ? displaySize.x + "x" + displaySize.y : null)
                .put("DeviceDetails", deviceDetails)
                .put("DeviceFlagged", deviceFlagged)
                .put("AndroidID", androidId)
                .put("PackageName", packageName)
                .put("AppName", applicationLabel != null ? applicationLabel.toString() : null)
                .put("AppVersionName", appVersionName)
                .put("AppVersionCode", appVersionCode);
    }
}
