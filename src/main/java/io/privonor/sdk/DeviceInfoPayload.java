/*
 * Gathers device and app facts at construction and serializes them with toJson into one JSON
 * object. The facts are build identifiers, OS and API level, root status, device type, country,
 * locale and usage permission, plus a caller-given hash, resolution and user id. Optional groups
 * are added by setters that raise a flag: setDemographics, setAcceptance, markProtectionInit and
 * setExtensions. toJson writes each group only when its flag is set or extensions is non-null, so
 * those setters must run before toJson for their data to appear.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoPayload extends BasePrivonorModel {

    public final String sdkHash;
    public final int sdkVersion;
    public final String appId;
    public final String productName;
    public final String deviceName;
    public final boolean rooted;
    public final String osVersion;
    public final int apiLevel;
    public final String deviceType;
    public final String displayResolution;
    public final String country;
    public final String localeCode;
    public final String platform;
    public final String deviceIdHash;
    public final boolean usageAllowed;
    public final String externalUserId;
    public final boolean sendAppList;
    /**
     * This is the only constructor-set value that is not final: it starts empty and is replaced by
     * setAcceptance, and toJson writes DeviceID in every payload.
     */
    public String deviceId;

    public String providedGender;
    public String providedDayOfBirth;

    /**
     * setDemographics sets this even for null values; toJson then calls put, and under org.json a
     * null value removes the key instead of writing null.
     */
    public boolean hasDemographics = false;

    public String acceptanceDate;
    public int acceptanceVersion;
    public boolean accepted;
    public String apps;
    public boolean fullAppList;

    public boolean hasAcceptance = false;

    public boolean protectionInit = false;

    public PrivonorExtensions extensions = null;

    public DeviceInfoPayload(Context context,
                             String sdkHash,
                             String displayResolution,
                             String deviceIdHash,
                             String externalUserId,
                             boolean sendAppList) {

        // All constructor values are read once, so a later change of locale, country or usage
        // permission is not reflected until a new payload is built.
        this.sdkHash = sdkHash;
        this.sdkVersion = Privonor.getVersion();
        this.appId = context.getPackageName();
        this.productName = Build.PRODUCT;
        this.deviceName = Build.DEVICE;
        this.rooted = SdkUtils.isRooted();
        // os.version is the JVM system property, which on Android holds the kernel version string;
        // it is separate from apiLevel.
        this.osVersion = System.getProperty("os.version");
        this.apiLevel = Build.VERSION.SDK_INT;
        this.deviceType = SdkUtils.getDeviceType(context);
        this.displayResolution = displayResolution;
        this.country = SdkUtils.getCountryCode(context);
        this.localeCode = Locale.getDefault().toString();
        this.platform = "android";
        this.deviceIdHash = deviceIdHash;
        this.usageAllowed = SdkUtils.isUsagePermissionGranted(context);
        this.deviceId = "";
        this.externalUserId = externalUserId;
        this.sendAppList = sendAppList;
    }

    public void markProtectionInit() {
        this.protectionInit = true;
    }

    public void setExtensions(PrivonorExtensions extensions) {
        this.extensions = extensions;
    }

    public void setDemographics(String providedGender, String providedDayOfBirth) {
        hasDemographics = true;
        this.providedGender = providedGender;
        this.providedDayOfBirth = providedDayOfBirth;
    }

    public void setAcceptance(String deviceId, String acceptanceDate, int acceptanceVersion, String apps, boolean fullAppList) {
        // Any call marks consent as given: accepted is always set to true here and never to false,
        // and the flag makes toJson emit the acceptance keys.
        hasAcceptance = true;

        this.deviceId = deviceId;
        this.acceptanceDate = acceptanceDate;
        this.acceptanceVersion = acceptanceVersion;
        this.accepted = true;
        this.apps = apps;
        this.fullAppList = fullAppList;
    }

    public JSONObject toJson() throws JSONException {

        JSONObject payload = new JSONObject();

        // The base keys are always written; a null string, such as a null externalUserId, makes
        // org.json drop that key instead of storing null.
        payload.put("SDKHash", this.sdkHash);
        payload.put("SDKVersion", this.sdkVersion);
        payload.put("AppID", this.appId);
        payload.put("ProductName", this.productName);
        payload.put("DeviceName", this.deviceName);
        payload.put("IsRooted", this.rooted);
        payload.put("OsVersion", this.osVersion);
        payload.put("ApiLevel", this.apiLevel);
        payload.put("DeviceType", this.deviceType);
        payload.put("DisplayResolution", this.displayResolution);
        payload.put("Country", this.country);
        payload.put("LocaleCode", this.localeCode);
        payload.put("Platform", this.platform);
        payload.put("DeviceIDHash", this.deviceIdHash);
        payload.put("UsageAllowed", this.usageAllowed);
        payload.put("DeviceID", this.deviceId);
        payload.put("ExternalUserID", this.externalUserId);

        if (this.hasDemographics) {
            payload.put("ProvidedGender", this.providedGender);
            payload.put("ProvidedDayOfBirth", this.providedDayOfBirth);
        }

        if (this.hasAcceptance) {
            payload.put("AcceptanceDate", this.acceptanceDate);
            payload.put("AcceptanceVersion", this.acceptanceVersion);
            payload.put("Accepted", this.accepted);
            // the app list is only sent when enabled and present
            if (this.sendAppList && !SdkUtils.isNullOrEmpty(apps)) {
                payload.put("Apps", this.apps);
            }
            // FullAppList is written whenever acceptance is set, even when Apps was left out.
            payload.put("FullAppList", this.fullAppList);
        }

        // ProtectionInit is only ever written as true; when it was never marked, the key is absent
        // rather than false.
        if (this.protectionInit) {
            payload.put("ProtectionInit", true);
        }

        if (this.extensions != null) {
            // This local variable shadows the field: this.extensions is the source and extensions
            // is the output object.
            final JSONObject extensions = new JSONObject();

            // TextUtils.isEmpty skips null and zero-length sub-ids. With only subId1 = "a",
            // Extension becomes {"SubID1":"a"}; with all of them empty, Extension is still written
            // as an empty object.
            if (!TextUtils.isEmpty(this.extensions.subId1)) {
                extensions.put("SubID1", this.extensions.subId1);
            }

            if (!TextUtils.isEmpty(this.extensions.subId2)) {
                extensions.put("SubID2", this.extensions.subId2);
            }

            if (!TextUtils.isEmpty(this.extensions.subId3)) {
                extensions.put("SubID3", this.extensions.subId3);
            }

            if (!TextUtils.isEmpty(this.extensions.subId4)) {
                extensions.put("SubID4", this.extensions.subId4);
            }

            if (!TextUtils.isEmpty(this.extensions.subId5)) {
                extensions.put("SubID5", this.extensions.subId5);
            }

            payload.put("Extension", extensions);
        }

        return payload;
    }
}
