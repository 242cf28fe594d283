/*
 * Builds and sends every HTTP call the SDK makes to its backend: device init, campaign and reward
 * fetches, event, app-list and usage uploads, click tracking, payout, diagnostics and file
 * downloads. One lazily created instance reads identity values from shared preferences once and
 * holds a base header map. Each call then re-reads the preferences it needs, usually gates itself
 * through validateState, builds a JSON body and a path, and hands off to httpPost or httpGet.
 * Those resolve relative paths against a fixed base host and merge per-request headers from
 * buildRequestHeaders. They pass the request to executeRequest, which runs it through
 * NetworkRequestRetrier and routes each result via handleResponse to the caller's BackendRequest
 * callbacks. Request counters and a few one-shot flags are written back to shared preferences
 * along the way.
 */
package io.privonor.sdk;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API client for privonor services
 */
public class BackendApi {

    /**
     * Process-wide singleton set only by getInstance. While construction keeps failing it stays
     * null, so every later getInstance call tries again instead of caching the failure.
     */
    public static BackendApi instance;

    /**
     * Computed once from deviceId in the constructor. Paths, headers and event URLs use it in
     * place of the raw ID whenever the stored TOS flag (key i) is false.
     */
    public final String hashedDeviceId;
    public final String deviceId;

    /**
     * Read once at construction and final, so a later change to the stored hash or session ID is
     * not seen by this instance.
     */
    public final String sdkHash;
    public final String sessionId;

    /**
     * Base headers built once in the constructor. buildRequestHeaders copies this map for every
     * request, so per-request values never end up in it. downloadIcon is the one caller that sends
     * it as is.
     */
    public final Map<String, String> headers;

    /**
     * Reads the four stored values under keys h, c, aj and ilate, then builds the base header map.
     * It throws IllegalStateException when any identity value is blank or the device ID equals
     * "error_reading"; getInstance turns that into its own checked failure.
     */
    public BackendApi(Context context) throws IllegalStateException {
        // The reader is declared with each key and its type, and the getters below must ask for
        // the same keys with the same types.
        final SharedPreferencesProvider.PrefReader prefGetter = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("h", "string"),
                new SharedPreferencesProvider.PrefSpec("c", "string"),
                new SharedPreferencesProvider.PrefSpec("aj", "string"),
                new SharedPreferencesProvider.PrefSpec("ilate", "boolean"));

        sdkHash = prefGetter.getString("h", null);
        deviceId = prefGetter.getString("c", null);
        sessionId = prefGetter.getString("aj", null);
        boolean isLimitedAdTrackingEnabled = prefGetter.getBoolean("ilate", false);
        // "error_reading" is the default fetchTestRequest uses for the same key c, and here it is
        // rejected just like a missing ID.
        if (StringUtil.anyBlank(sdkHash, deviceId, sessionId) || "error_reading".equals(deviceId)) {
            throw new IllegalStateException("Preference Values not Ready.");
        }

        hashedDeviceId = SdkUtils.hashDeviceId(deviceId);

        // The resolution header uses an upper-case X, for example 1080X2340, while sendInit puts
        // the same size into its body with a lower-case x (1080x2340).
        Point screenSize = SdkUtils.getDisplaySize(context);
        String dimensions = screenSize.x + "X" + screenSize.y;

        headers = new HashMap<>();
        final String privonorVersion = Privonor.getVersionName();
        final int privonorCode = Privonor.getVersion();
        final int osVersion = Build.VERSION.SDK_INT;
        // The value has the form "Privonor SDK v<version name> (<version code>) Android <API level>",
        // all taken from the values read just above.
        headers.put("Privonor-SDK-UserAgent", "Privonor SDK v" + privonorVersion + " (" + privonorCode + ") Android " + osVersion);
        headers.put("Privonor-SDKHash", sdkHash);
        headers.put("Privonor-SDKVersion", String.valueOf(Privonor.getVersion()));
        // Always the constant 0 in this code.
        headers.put("Privonor-SDKPreReleaseVersion", String.valueOf(0));
        headers.put("Privonor-DeviceID-Hashed", hashedDeviceId);

        headers.put("Privonor-AppVersion", String.valueOf(SdkUtils.getAppVersionCode(context)));
        headers.put("Privonor-AppID", context.getPackageName());
        headers.put("Privonor-DeviceType", SdkUtils.getDeviceType(context));
        headers.put("Privonor-DeviceName", Build.DEVICE);
        headers.put("Privonor-ApiLevel", String.valueOf(osVersion));
        headers.put("Privonor-TestGroup", String.valueOf(SdkUtils.getTestGroup(deviceId)));
        headers.put("Privonor-SDKVariant", "standard");
        headers.put("Privonor-SupportUsageV2", String.valueOf(false));
        headers.put("Privonor-TargetSDKVersion", String.valueOf(SdkUtils.getTargetSdkVersion(context)));
        // String.valueOf turns a missing system property into the text "null". That keeps this
        // header from being removed later by the empty-value sweep in buildRequestHeaders.
        headers.put("Privonor-SystemUserAgent", String.valueOf(System.getProperty("http.agent")));
        headers.put("Privonor-DeviceModel", Build.MODEL);
        headers.put("Privonor-DisplayResolution", dimensions);
        headers.put("Privonor-SDKFeatures", "PostInstallRewards");
        headers.put("Privonor-SessionID", sessionId);
        // Stored as "true" or "false". The default is false when key ilate has never been written.
        headers.put("Privonor-IsLimitAdTrackingEnabled", String.valueOf(isLimitedAdTrackingEnabled));
    }

    /**
     * Synchronized, so two threads making the first call at the same time construct only one
     * instance. The application context is passed in, so no Activity is kept alive by the
     * singleton.
     */
    public static synchronized BackendApi getInstance(Context context) throws PrivonorException {
        try {
            if (instance == null) {
                instance = new BackendApi(context.getApplicationContext());
            }
            return instance;
        } catch (IllegalStateException e) {
            PrivonorLogger.critical("PrivonorBackend", "Error while instantiating Backend API helper.", e);
            throw new PrivonorException(e);
        }
    }

    /**
     * Throws an exception if no backend request may be made, thus should always be called within a try-catch block
     */
    public void validateState(Context context) throws PrivonorClientException {
        // Checks run in a fixed order: context, SDK hash, fraud status, TOS acceptance, usage
        // access. The first failing check throws an exception whose message names it. Most callers
        // catch it and forward it to their callback instead of sending a request.
        if (context == null) {
            throw new PrivonorClientException("context is null");
        }

        boolean hasInvalidSdkHash = sdkHash == null || sdkHash.isEmpty();
        if (hasInvalidSdkHash) {
            throw new PrivonorClientException("invalid SDK hash");
        }

        SharedPreferencesProvider.PrefReader prefGetter = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("m", "int"),
                new SharedPreferencesProvider.PrefSpec("i", "boolean"),
                new SharedPreferencesProvider.PrefSpec("bl", "boolean")
        );

        // user is flagged as fraud?
        int fraudState = prefGetter.getInt("m", 0);
        // The fraud code stored under key m defaults to 0. Only a code that maps to the FRAUD
        // status blocks requests.
        if (FraudStatus.fromCode(fraudState) == FraudStatus.FRAUD) {
            throw new PrivonorClientException("not available for this user");
        }

        // user has accepted TOS?
        if (!prefGetter.getBoolean("i", false)) {
            throw new PrivonorClientException("user has not accepted TOS");
        }

        // Missing usage access is tolerated when the boolean under key bl is true. Either one of
        // the two is enough to pass.
        if (!SdkUtils.isUsagePermissionGranted(context)
                && !prefGetter.getBoolean("bl", false)) {
            throw new PrivonorClientException("user has not accepted usage permission");
        }
    }

    /**
     * Builds the init payload from stored TOS data, the given options and, for a full init, fresh
     * app usage data. It then picks a versioned path from whether a user ID exists and TOS was
     * accepted, and posts it. A full init is gzip-compressed. A 406 reply is treated as an init
     * response and applied with fraud status before the default error handling runs.
     */
    public void sendInit(Context context,
                         Privonor.Options options,
                         final boolean shouldVerifyFraud,
                         boolean suppressCutoffs,
                         boolean dailySync) throws Exception {
        Point screenSize = SdkUtils.getDisplaySize(context);
        final SharedPreferencesProvider.PrefReader prefGetter = SharedPreferencesProvider.readValues(context,
                new SharedPreferencesProvider.PrefSpec("i", "boolean"),
                new SharedPreferencesProvider.PrefSpec("j", "string"),
                new SharedPreferencesProvider.PrefSpec("k", "int"),
                new SharedPreferencesProvider.PrefSpec("g", "string"),
                new SharedPreferencesProvider.PrefSpec("f", "string"),
                new SharedPreferencesProvider.PrefSpec("bd", "int"),
                new SharedPreferencesProvider.PrefSpec("be", "int")
        );

        boolean isTosAccepted = prefGetter.getBoolean("i", false);
        // A full init needs accepted TOS. It is dropped only when the user opted out and also
        // lacks usage access. For example, with TOS accepted, opted out and usage access granted,
        // the init stays full.
        boolean isFullInit = isTosAccepted;
        if (isFullInit && (SdkUtils.isOptedOut(context) && !SdkUtils.isUsagePermissionGranted(context))) {
            isFullInit = false;
        }

        String tosVer = prefGetter.getString("j", null);
        int tosCat = prefGetter.getInt("k", 0);
        String externalUserId = prefGetter.getString("g", null);
        String userId = prefGetter.getString("f", null);

        // The -1 defaults mean nothing was stored yet. Any such value fails the 60/0 comparison
        // below and forces a daily sync.
        int storedBucketSize = prefGetter.getInt("bd", -1);
        int storedLastOffset = prefGetter.getInt("be", -1);

        // A daily sync is forced unless the stored bucket size is exactly 60 and the offset
        // exactly 0. For example, dailySync false with stored 60 and 0 gives false. dailySync
        // false with a bucket size never stored (-1) gives true.
        boolean isDailySync = dailySync || (storedBucketSize != 60 || storedLastOffset != 0);

        AppUsageCollector usageCollector = new AppUsageCollector();

        if (StringUtil.anyBlank(deviceId, sdkHash) || "error_reading".equals(deviceId)) {
            throw new PrivonorSecurityException(801, "Device Error.");
        }

        JSONObject data;
        try {
            String displayResolution = screenSize.x + "x" + screenSize.y;
            String externalUserIdFromOptions = options.getExternalUserId();
            // An external user ID given in the options wins. The stored one under key g is used
            // only when the options return null.
            String effectiveExternalUserId = (externalUserIdFromOptions != null) ? externalUserIdFromOptions : externalUserId;
            DeviceInfoPayload payload = new DeviceInfoPayload(context, sdkHash, displayResolution, hashedDeviceId, effectiveExternalUserId, isFullInit);
            payload.setExtensions(options.getExtensions());

            PrivonorUserProfile profile = options.getUserProfile();
            if (profile != null) {
                Date dob = profile.getDayOfBirth();
                // A missing day of birth is sent as a fixed placeholder timestamp rather than left
                // out. sendUserProfile uses the same placeholder.
                String dayOfBirth = (dob != null) ? SdkUtils.formatDate(dob.getTime()) : "0001-01-01T00:00:00Z";
                payload.setDemographics(profile.getGender(), dayOfBirth);
            }

            // Usage data is refreshed only for a full init. When TOS is accepted but the init is
            // not full, serializeApps below runs on the collector as freshly constructed.
            if (isFullInit) {
                usageCollector.refresh(context, isDailySync);
            }

            if (isTosAccepted) {
                // The raw device ID and TOS version and category go into the body only once TOS
                // was accepted.
                payload.setAcceptance(deviceId, tosVer, tosCat, usageCollector.serializeApps(context), isDailySync);
            }

            if (shouldVerifyFraud) {
                payload.markProtectionInit();
            }

            data = payload.toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(804, "Failed to build the request body", e);
        }

        // Path choice: with a user ID and accepted TOS, the v2 user/device path for a full init,
        // otherwise v1. With a user ID but no TOS, the hashed-device path. Without a user ID, the
        // device or devicehash path depending on TOS. For example, userId u1 with a full init
        // fills "/v2/sdk/%s/user/%s/device/%s" with sdkHash, u1 and deviceId in that order.
        String engagePath;
        String pathFormat;
        if (userId != null) {
            if (isTosAccepted) {
                pathFormat = isFullInit ? "/v2/sdk/%s/user/%s/device/%s" : "/v1/sdk/%s/user/%s/device/%s";
                engagePath = ApiUrls.buildUrl(pathFormat, sdkHash, userId, deviceId);
            } else {
                pathFormat = "/v1/sdk/%s/user/%s/devicehash/%s";
                engagePath = ApiUrls.buildUrl(pathFormat, sdkHash, userId, hashedDeviceId);
            }
        } else {
            if (isTosAccepted) {
                pathFormat = "/v1/sdk/%s/device/%s";
                engagePath = ApiUrls.buildUrl(pathFormat, sdkHash, deviceId);
            } else {
                pathFormat = "/v1/sdk/%s/devicehash/%s";
                engagePath = ApiUrls.buildUrl(pathFormat, sdkHash, hashedDeviceId);
            }
        }

        // The option parameters become the query map, and three entries are appended.
        // bundle-version comes from the int under key n (default 0), and suppress_cut_off from the
        // SDK-wide flag rather than from the suppressCutoffs argument.
        Map<String, String> paramMap = ParamsFactory.toParamMap(options.getParams());
        paramMap.put("bundle-version", String.valueOf(SharedPreferencesProvider.getInt(context, "n", 0)));
        paramMap.put("sdk-version", String.valueOf(Privonor.getVersion()));
        paramMap.put("suppress_cut_off", String.valueOf(Privonor.isSuppressCutOff()));
        // isFullInit is passed as the gzip switch, so only full-init bodies, which carry the app
        // usage data, are compressed.
        httpPost(context, engagePath, data, paramMap, null, isFullInit, suppressCutoffs, new ModelResponseHandler<InitResponse>(context, InitResponse.class) {
            @Override
            public void onError(HttpError error) {
                // A 406 body is parsed as an init response and applied with FRAUD status. Parse or
                // apply failures are only logged, and super.onError runs afterwards for every
                // error code.
                if (error.code == 406) {
                    try {
                        JSONObject jo = new JSONObject(error.body);
                        final InitResponse initResponse = new InitResponse(jo);
                        SdkInitTask.applyInitResponse(context, initResponse, FraudStatus.FRAUD, true);
                    } catch (Exception e) {
                        PrivonorLogger.error("PrivonorBackend", "Exception while handling init response", e);
                    }
                }
                super.onError(error);
            }
        });
    }

    /**
     * Failures from validateState are delivered to backendRequest rather than thrown. The request
     * is also refused with "request blocked" when none of the stored reasons to fetch holds.
     */
    public void fetchCampaigns(Context context,
                               PrivonorParams privonorParams,
                               boolean isOffline,
                               boolean async,
                               BackendRequest backendRequest) throws Exception {
        boolean hasUsagePermission;
        try {
            // Usage access is read at call time and sent as the usage_access_allowed query value,
            // independently of the usage check inside validateState.
            hasUsagePermission = SdkUtils.isUsagePermissionGranted(context);
            validateState(context);
        } catch (PrivonorClientException e) {
            backendRequest.onError(new HttpError(e));
            return;
        }

        SharedPreferencesProvider.PrefReader pr = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("f", "string"),
                new SharedPreferencesProvider.PrefSpec("bl", "boolean"),
                new SharedPreferencesProvider.PrefSpec("bm", "boolean"),
                new SharedPreferencesProvider.PrefSpec("ao", "boolean")
        );

        String userId = pr.getString("f", null);

        boolean pirRewardsSupported = pr.getBoolean("bl", false);

        boolean isPirEnabled = pr.getBoolean("bm", false);

        boolean fetchCampaignsMarked = pr.getBoolean("ao", false);

        // The fetch goes ahead if any of these holds: the flag under ao is set, both bl and bm are
        // set, or pending apps exist. For example, with ao false, bl true, bm false and one
        // pending app, the fetch still runs.
        boolean shouldFetchCampaigns = fetchCampaignsMarked || (pirRewardsSupported && isPirEnabled) || !AppListStore.getPendingApps(context).isEmpty();

        if (!shouldFetchCampaigns) {
            backendRequest.onError(new HttpError("request blocked"));
            return;
        }

        String formatString = "/v2/campaign-distribution/user/%s/device/%s/sdk/%s/%s";
        // The last path segment is the default locale's language code, for example "de" on a
        // German-language device.
        String campaignsPath = ApiUrls.buildUrl(formatString, userId, deviceId, sdkHash, Locale.getDefault().getLanguage());

        Map<String, String> queryParams = ParamsFactory.toParamMap(privonorParams);
        queryParams.put("usage_access_allowed", String.valueOf(hasUsagePermission));
        queryParams.put("internal", String.valueOf(isOffline));
        queryParams.put("suppress_cut_off", String.valueOf(Privonor.isSuppressCutOff()));
        httpGet(context, campaignsPath, queryParams, async, backendRequest);
    }

    /**
     * Plain JSON post: no query parameters, no extra headers and no gzip.
     */
    public void postJson(Context context, String urlOrPath, JSONObject json, boolean async, BackendRequest backendRequest) throws Exception {
        httpPost(context, urlOrPath, json, null, null, false, async, backendRequest);

    }

    /**
     * A failed state check is only logged, and nothing is sent. The reply goes to a default
     * BackendRequest, so callers learn nothing of the outcome. profile must be non-null, because
     * its day of birth is read unconditionally.
     */
    public void sendUserProfile(Context context, String profileFetchedFlag, PrivonorUserProfile profile, boolean async) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            PrivonorLogger.error("PrivonorBackend", "Cannot make backend request.", e);
            return;
        }

        JSONObject data;
        try {
            Date dob = profile.getDayOfBirth();
            String dayOfBirth = (dob != null) ? SdkUtils.formatDate(dob.getTime()) : "0001-01-01T00:00:00Z";
            data = new UserDemographics(profile.getGender(), dayOfBirth, profileFetchedFlag).toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(814, "Failed to build request body", e);
        }

        String userId = SharedPreferencesProvider.getString(context, "f", null);
        String profilePath = ApiUrls.buildUrl(
                "/v1/user/%s/device/%s/sdk/%s/profile",
                userId, deviceId, sdkHash
        );
        httpPost(context, profilePath, data, null, null, false, async, new BackendRequest(context));
    }

    /**
     * A fire-and-forget event post. It returns silently when the SDK hash or user ID is missing
     * and does not call validateState, so events can go out before TOS acceptance. The method has
     * no throws clause, so the exception thrown on a JSON failure is unchecked and reaches the
     * caller.
     */
    public void sendEvent(Context context,
                          String eventName,
                          String tag,
                          JSONObject additionalData,
                          JSONObject customTrackingData,
                          PrivonorParams systemParams,
                          boolean async) {
        // The application context is used both for the preference reads and for the request
        // callback, so the given context is not held by the request.
        Context appContext = context.getApplicationContext();
        boolean hasInvalidHash = sdkHash == null || sdkHash.isEmpty();
        if (hasInvalidHash) {
            return;
        }

        final SharedPreferencesProvider.PrefReader pr = SharedPreferencesProvider.readValues(
                appContext,
                new SharedPreferencesProvider.PrefSpec("f", "string"),
                new SharedPreferencesProvider.PrefSpec("i", "boolean")
        );

        String userId = pr.getString("f", null);
        if (userId == null) {
            return;
        }

        JSONObject payload;
        try {
            payload = new EventPayload(appContext, eventName, tag, sessionId, additionalData, customTrackingData).toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(810, "Failed to build the request body", e);
        }

        Map<String, String> paramMap = ParamsFactory.toParamMap(systemParams);
        final boolean isTosAccepted = pr.getBoolean("i", false);
        // Before TOS acceptance the event path carries the hashed ID instead of the raw one.
        String scopedDeviceId = isTosAccepted ? deviceId : hashedDeviceId;
        String eventsPath = ApiUrls.buildUrl("/v1/user/%s/device/%s/sdk/%s/event", userId, scopedDeviceId, sdkHash);
        // Request failures are only logged here, so callers never see an error from sending an
        // event.
        try {
            httpPost(appContext, eventsPath, payload, paramMap, null, false, async, new BackendRequest(appContext));
        } catch (Exception e) {
            PrivonorLogger.critical("PrivonorBackend", "Event Error", e);
        }
    }

    /**
     * Validates state, filters the given apps into entries and posts them gzip-compressed. On a
     * reply it reconciles the stored partner-app list with the server's view of installed apps.
     * Every early exit reports to callback.onError; a successful reply reaches callback.onResponse
     * after the local store is updated.
     */
    public void sendInstalledApps(Context context, boolean once, Collection<PackageUsageInfo> apps, boolean async, final BackendRequest callback) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            PrivonorLogger.error("PrivonorBackend", "Cannot make backend request.", e);
            callback.onError(new HttpError(e));
            return;
        }

        if (apps.isEmpty()) {
            PrivonorLogger.info("PrivonorBackend", "Not sending app list: list of installed apps is empty");
            callback.onError(new HttpError("installed apps is empty"));
            return;
        }

        // For opted-out users, only partner apps with a non-empty click UUID are reported. All
        // other apps are skipped in the loop below.
        boolean isOptedOut = SdkUtils.isOptedOut(context);

        String userId = SharedPreferencesProvider.getString(context, "f", null);

        JSONObject data;
        try {
            final PackageManager pm = context.getPackageManager();

            final Map<String, PartnerApp> partnerApps = AppListStore.getPartnerApps(context);
            PrivonorLogger.info("PrivonorBackend", "Found partner apps: " + partnerApps.size());
            List<AppListRequest.AppEntry> appList = new ArrayList<>();
            for (PackageUsageInfo usageStats : apps) {
                String packageName = usageStats.getPackageName();
                String firstInstall = SdkUtils.formatDate(usageStats.getFirstInstalledAt());
                // Entries with a blank package name or install date, or a name that fails
                // package-name validation, are dropped without logging.
                if (StringUtil.anyBlank(packageName, firstInstall) || !StringUtil.isValidPackageName(packageName)) {
                    continue;
                }
                AppListRequest.AppEntry entry = new AppListRequest.AppEntry(packageName, firstInstall);
                boolean isPartnerApp = false;
                // Partner info is attached even when the click UUID is empty. Such an entry still
                // counts as non-partner for the opted-out filter below.
                if (partnerApps.containsKey(packageName)) {
                    PartnerApp partnerApp = partnerApps.get(packageName);
                    if (partnerApp != null) {
                        String clickUuid = partnerApp.getClickUuid();
                        String campaignUuid = partnerApp.getCampaignUuid();
                        isPartnerApp = (clickUuid != null && !clickUuid.isEmpty());
                        entry.setPartnerInfo(clickUuid, campaignUuid, "offerwall");
                    }
                }
                if (!isPartnerApp && isOptedOut) {
                    continue;
                }

                try {
                    // PackageManager.getInstallerPackageName throws IllegalArgumentException for a
                    // package that is not installed. The entry is then still added, only without
                    // installer and launch data.
                    boolean userLaunchable = (pm.getLaunchIntentForPackage(packageName) != null);
                    entry.setInstaller(pm.getInstallerPackageName(packageName), userLaunchable);
                } catch (IllegalArgumentException e) {
                    PrivonorLogger.info("PrivonorBackend", "Package not found: " + packageName);
                }

                // The system flag is set when the bit with value 4 is present in the usage flags.
                entry.setSystemFlag((usageStats.getFlags() & 4) != 0);
                appList.add(entry);
            }

            // Filtering can remove everything, for example for an opted-out user with no partner
            // apps. Then no request is sent and the callback gets an error.
            if (appList.isEmpty()) {
                PrivonorLogger.info("PrivonorBackend", "Not sending app list: no apps remaining after filtering");
                callback.onError(new HttpError("Empty user app list"));
                return;
            }
            data = new AppListRequest(isOptedOut, appList).toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(812, "Failed to build the request body", e);
        }

        String appListPath = ApiUrls.buildUrl(
                "/v1/user/%s/device/%s/sdk/%s/applist",
                userId, deviceId, sdkHash);

        // The event is sent before the list, and its own failures are swallowed inside sendEvent.
        sendEvent(context, "send_device_apps", "system", null, null, null, true);
        httpPost(context, appListPath, data, null, null, true, async,
                new BackendRequest(context) {
                    @Override
                    public void onResponse(JSONObject response) {
                        PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);

                        // Apps maps package names to objects that may hold a ClickUUID.
                        // RejectedClicks lists click UUIDs the server refused.
                        JSONObject installedApps = response.optJSONObject("Apps");
                        JSONArray rejectedClicks = response.optJSONArray("RejectedClicks");
                        Set<String> rejectedSet = new HashSet<>();
                        if (rejectedClicks != null) {
                            for (int idx = 0; idx < rejectedClicks.length(); idx++) {
                                rejectedSet.add(rejectedClicks.optString(idx));
                            }
                        }
                        // Without an Apps object the stored partner list is left untouched. The
                        // caller still receives the response.
                        if (installedApps == null) {
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                            return;
                        }

                        Map<String, PartnerApp> partnerApps = AppListStore.getPartnerApps(context);

                        // Every known partner app is first marked not installed, and only those
                        // keyed in Apps are set back. An app missing from the reply therefore ends
                        // up stored as not installed.
                        for (PartnerApp partnerApp : partnerApps.values()) {
                            partnerApp.setInstalled(false);
                        }

                        Iterator<String> keys = installedApps.keys();
                        while (keys.hasNext()) {
                            String appId = keys.next();

                            PartnerApp partnerApp = partnerApps.get(appId);

                            // Packages the server lists but the local store does not know are
                            // ignored; no new partner entries are created.
                            if (partnerApp == null) {
                                continue;
                            }

                            partnerApp.setInstalled(true);
                            JSONObject appInfo = installedApps.optJSONObject(appId);

                            if (appInfo != null) {
                                // optString yields an empty string when ClickUUID is absent, so a
                                // stored UUID is overwritten with "" in that case.
                                partnerApp.setClickUuid(appInfo.optString("ClickUUID"));
                            }

                            partnerApps.put(partnerApp.getPackageName(), partnerApp);
                        }

                        // This loop must run after the Apps loop, so rejections win over installs.
                        // For example, an app listed in Apps with ClickUUID "x", where "x" is also
                        // in RejectedClicks, ends up with an empty UUID and not installed.
                        for (PartnerApp p : partnerApps.values()) {
                            if (p.getClickUuid() != null && rejectedSet.contains(p.getClickUuid())) {
                                p.setClickUuid("");
                                p.setInstalled(false);
                            }
                        }

                        // The updated list is saved before notifications are shown and before the
                        // installed-apps snapshot is stored, so both see the new state.
                        AppListStore.savePartnerApps(context, partnerApps.values());

                        // Engage notifications are shown only on this path and only when the
                        // caller passed once as true.
                        if (once) {
                            NotificationHelper.showEngageNotifications(context);
                        }

                        AppListStore.storeInstalledApps(context, apps);
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                });
    }

    /**
     * Posts a creative event for an offerwall app to the app's own click URL with query type=0.
     * sendCampaignClick sends the same kind of body with type=1.
     */
    public void trackPartnerAppOpen(Context context, BasePrivonorPartnerApp partnerApp, boolean async, BackendRequest callback) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            callback.onError(new HttpError(e));
            return;
        }

        // A null click URL is treated as "not a partner app". The callback gets an error and
        // nothing is sent.
        if (partnerApp.getClickUrl() == null) {
            callback.onError(new HttpError("package name " + partnerApp.getPackageName() + " does not belong to a partner app"));
            return;
        }


        JSONObject data;
        try {
            String clickTime = SdkUtils.formatDate(System.currentTimeMillis());
            data = new CreativeEvent(partnerApp.getCreativeSetUuid(), clickTime, "offerwall").toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(818, "Failed to build request body", e);
        }

        // The click URL is relative and is appended to the fixed base host. appendQueryParameter
        // then adds type=0, for example "/click/abc" becomes "<base>/click/abc?type=0".
        final String url = ApiUrls.base("https://api.backend.example") + partnerApp.getClickUrl();
        httpPost(context, Uri.parse(url).buildUpon().appendQueryParameter("type", "0").toString(),
                data, null, null, false, async, callback);
    }

    /**
     * Runs only in the main process, and only with a container view and a reason to fetch. Each
     * returned campaign triggers a campaign click. When that click's reply holds a TrackingLink,
     * the link is handled in containerView as an automatic click.
     */
    public void fetchAutoClickCampaigns(Context context, FrameLayout containerView, boolean async) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            PrivonorLogger.error("PrivonorBackend", "Cannot make backend request.", e);
            return;
        }
        if (!ProcessChecker.isMainProcess()) {
            PrivonorLogger.warn("PrivonorBackend", "doGetAutoClickCampaigns called on non-main process.");
            return;
        }

        final SharedPreferencesProvider.PrefReader pr = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("f", "string"),
                new SharedPreferencesProvider.PrefSpec("ao", "boolean")
        );

        String userId = pr.getString("f", null);

        boolean autoClickFlag = pr.getBoolean("ao", false);

        // The fetch runs when the flag under ao is set or any pending app exists.
        boolean shouldFetch = autoClickFlag || !AppListStore.getPendingApps(context).isEmpty();

        // Returns without logging when there is no container or no reason to fetch.
        if (containerView == null || !shouldFetch) {
            return;
        }

        String autoClickPath = ApiUrls.buildUrl(
                "/v1/campaign-distribution/auto/user/%s/device/%s/sdk/%s/%s",
                userId, deviceId, sdkHash, Locale.getDefault().getLanguage()
        );
        httpGet(context, autoClickPath, null, async, new BackendRequest(context) {
            @Override
            public void onResponse(JSONObject response) {
                PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
                try {
                    // A missing or JSON-null Campaigns value ends handling with no clicks sent.
                    if (!response.has("Campaigns") || response.get("Campaigns") == JSONObject.NULL) {
                        return;
                    }

                    JSONArray campaignArr = response.getJSONArray("Campaigns");
                    // All campaigns are parsed before any click is sent, so one malformed entry
                    // aborts the whole batch before any request goes out.
                    List<CampaignEntry> clicks = new ArrayList<>();
                    for (int i = 0; i < campaignArr.length(); i++) {
                        JSONObject campaign = campaignArr.getJSONObject(i);
                        CampaignEntry clickInfo = new CampaignEntry(campaign);
                        clicks.add(clickInfo);
                    }
                    for (final CampaignEntry entry : clicks) {
                        // The click requests always pass true for async, whatever the outer
                        // call received.
                        sendCampaignClick(context, entry.clickUrl, entry.creativeSetUuid, true, new BackendRequest(context) {
                            @Override
                            public void onResponse(JSONObject response) {
                                // With the key absent, optString returns the null fallback and no
                                // click is handled for that campaign.
                                String deepLink = response.optString("TrackingLink", null);
                                if (deepLink != null) {
                                    ClickActions.handleClick(deepLink, containerView, entry.campaignUuid, null, null, null, ClickActions.ClickType.AUTO, null);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any parsing or click exception is reported and not rethrown, so the network
                    // callback never sees it.
                    PrivonorLogger.reportException("Pokemon", e);
                }
            }
        });
    }

    /**
     * Fetches PIR reward progress. It raises a reward notification per returned app and passes
     * their IDs to saveSuppressedPackages. All four callbacks are overridden, so the default
     * BackendRequest handling never runs. Errors and non-object replies are only logged.
     */
    public void fetchPirRewardProgress(Context context, boolean async) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            PrivonorLogger.error("PrivonorBackend", "Exception when getting PIR Rewards", e);
            return;
        }

        String userId = SharedPreferencesProvider.getString(context, "f", null);
        String rewardPath = ApiUrls.buildUrl(
                "/v2/reward/advance/sdk/%s/user/%s/device/%s/progress",
                sdkHash, userId, deviceId
        );
        httpGet(context, rewardPath, null, async, new BackendRequest(context) {
            @Override
            public void onError(HttpError error) {
                PrivonorLogger.error("PrivonorBackend", "Network error while retrieving PIR reward progress",
                        new PrivonorServerException("A server error occurred (HTTP " + error.code + ")", error));
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The currency name comes from config_Currency and falls back to "rewards".
                    String currencyName = SharedPreferencesProvider.getString(context, "config_Currency", "rewards");
                    PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
                    JSONArray appsJson = response.optJSONArray("Apps");
                    List<AppCoinsModel> appCoinList = new ArrayList<>();
                    // Without an Apps array the list stays empty, and an empty set is passed to
                    // saveSuppressedPackages.
                    if (appsJson != null) {
                        int appsSize = appsJson.length();
                        for (int idx = 0; idx < appsSize; idx++) {
                            // Entries are parsed before any notification, so one malformed entry
                            // drops the whole reply and notifies nobody.
                            appCoinList.add(new AppCoinsModel(appsJson.getJSONObject(idx)));
                        }
                    }
                    Set<String> packagesSet = new HashSet<>();
                    for (AppCoinsModel appCoinsModel : appCoinList) {
                        packagesSet.add(appCoinsModel.appId);
                        RewardNotifier.notifyReward(context, appCoinsModel.appId, appCoinsModel.coins, currencyName);
                    }
                    // fetchPirEngagementSuppression passes its own set to the same
                    // saveSuppressedPackages call.
                    AppListStore.saveSuppressedPackages(context, packagesSet);
                } catch (Exception e) {
                    PrivonorLogger.error("PrivonorBackend", "Exception while parsing PIR Reward Progress Response.", e);
                }
            }

            @Override
            public void onResponse(JSONArray response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a JSON array response \"" + response + "\" where a JSON object was expected");
            }

            @Override
            public void onResponse(String response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a raw string response \"" + response + "\" where a JSON object was expected");
            }
        });
    }

    /**
     * Common POST path for most methods here. A given headers map is modified in place, because
     * the content type is added to it. A null body is sent as "{}". gzip true switches on gzip for
     * the request. The result reaches backendRequest through executeRequest.
     */
    public final void httpPost(Context context,
                               String urlOrPath,
                               JSONObject data,
                               Map<String, String> queryParams,
                               Map<String, String> headers,
                               boolean gzip,
                               boolean async,
                               BackendRequest backendRequest) throws Exception {
        PrivonorLogger.debug("PrivonorBackend", "HTTP POST " + urlOrPath + " with JSON body " + data);

        // Only the exact lower-case key is checked. HashMap keys are case-sensitive, so a caller's
        // "Content-Type" entry would not suppress the default.
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (!headers.containsKey("content-type")) {
            headers.put("content-type", "application/json");
        }

        JSONObject safeData = (data != null) ? data : new JSONObject();
        // Any target starting with "http" (so https too) is used as given; everything else is
        // appended to the fixed base host.
        boolean isAbsoluteUrl = urlOrPath.startsWith("http");
        String url = isAbsoluteUrl ? urlOrPath : ApiUrls.base("https://api.backend.example") + urlOrPath;
        // Caller headers are layered over the shared ones by buildRequestHeaders.
        HttpRequest req = new HttpRequest("POST", url, buildRequestHeaders(context, headers), queryParams, safeData.toString());
        if (gzip) {
            req.gzip();
        }
        executeRequest(context, req, async, backendRequest);
    }

    /**
     * Posts a failed-click report. The targetingGroupUuid argument fills the targeting-group segment of the path,
     * not a full address. A failed state check is only logged, and nothing is sent.
     */
    public void sendFailedCampaignClick(Context context, String targetingGroupUuid, String campaignUuid, String clickUuid, String redirectUrl, String viewUrl, String packageName, String refClickId, boolean async) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            PrivonorLogger.error("PrivonorBackend", "Cannot make backend request.", e);
            return;
        }
        JSONObject data;
        try {
            data = new FailedClickPayload(campaignUuid, clickUuid, redirectUrl, viewUrl, packageName, refClickId).toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(819, "Failed to build request body", e);
        }

        // Segment order: targetingGroupUuid, stored user ID under f, deviceId, sdkHash.
        String failedClickPath = ApiUrls.buildUrl(
                "/v1/failed-campaign-click/targeting-group/%s/user/%s/device/%s/sdk/%s",
                targetingGroupUuid,
                SharedPreferencesProvider.getString(context, "f", null),
                deviceId,
                sdkHash);
        httpPost(context, failedClickPath, data, null, null, false, async, new BackendRequest(context));
    }

    /**
     * Sends the aggregated foreground usage of the last year, as long as it has not been sent yet.
     *
     * @param context used to extract stored data (device ID, etc.)
     * @throws Exception if no backend request may be made or usage stats are unavailable
     */
    public void sendUsageHistory(Context context, boolean async) throws Exception {
        // Unlike most methods here, a failed state check is rethrown to the caller after logging.
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            PrivonorLogger.error("PrivonorBackend", "Cannot make backend request.", e);
            throw e;
        }

        String userId = SharedPreferencesProvider.getString(context, "f", null);

        // The counter under l gates this upload. It is 0 until a successful post increments it, so
        // the history normally goes out once. Without usage access the method returns silently.
        if (!SdkUtils.isUsagePermissionGranted(context) || SharedPreferencesProvider.getInt(context, "l", 0) != 0) {
            return;
        }

        JSONObject data;
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            PackageManager packageManager = context.getPackageManager();
            if (usm == null) {
                throw new PrivonorClientException("usage permission is not accepted");
            }

            long now = System.currentTimeMillis();
            // The window is 1000L*60*60*24*365 = 31,536,000,000 ms, that is 365 days. The leading
            // 1000L keeps the product in long arithmetic, because an int would overflow.
            Map<String, UsageStats> usageMap = usm.queryAndAggregateUsageStats(now - 1000L * 60 * 60 * 24 * 365, now);

            if (usageMap == null) {
                throw new PrivonorClientException("usage permission is not accepted");
            }
            List<UsageHistoryRequest.UsageEntry> usageEntries = new ArrayList<>();
            for (Map.Entry<String, UsageStats> entry : usageMap.entrySet()) {
                String pkgName = entry.getKey();
                UsageStats usageStats = entry.getValue();
                // Integer division truncates, for example 90,999 ms in the foreground is sent as
                // 90 seconds.
                long usageTimeSeconds = usageStats.getTotalTimeInForeground() / 1000L;
                // A package with no launch intent is flagged as a system app.
                boolean systemApp = packageManager.getLaunchIntentForPackage(pkgName) == null;
                usageEntries.add(new UsageHistoryRequest.UsageEntry(pkgName, usageTimeSeconds, systemApp));
            }
            data = new UsageHistoryRequest(usageEntries).toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(811, "Failed to build request body", e);
        }

        String usagePath = ApiUrls.buildUrl(
                "/v1/user/%s/device/%s/sdk/%s/usage_history",
                userId, deviceId, sdkHash);
        httpPost(context, usagePath, data, null, null, false, async,
                new BackendRequest(context) {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
                            // Read-increment-write on l. It runs only on a successful JSON object
                            // reply, so a failed upload leaves the gate at 0 for the next try.
                            int current = SharedPreferencesProvider.getInt(context, "l", 0);
                            new SharedPreferencesProvider.PrefEditor().putInt("l", current + 1).save(context);

                        } catch (Exception e) {
                            PrivonorLogger.reportException("Pokemon", e);
                        }
                    }

                    @Override
                    public void onError(HttpError error) {
                        // Default error handling runs first, then the error is reported.
                        super.onError(error);
                        PrivonorLogger.reportException("Pokemon", error);
                    }
                });
    }

    /**
     * Common GET path. The absolute/relative rule matches httpPost, no caller headers are merged,
     * and queryParams may be null.
     */
    public void httpGet(Context context, String urlOrPath, Map<String, String> queryParams, boolean async,
                        BackendRequest backendRequest) throws Exception {
        PrivonorLogger.debug("PrivonorBackend", "HTTP GET " + urlOrPath + " with query params " + queryParams);
        boolean isAbsoluteUrl = urlOrPath.startsWith("http");
        final String url = isAbsoluteUrl ? urlOrPath : ApiUrls.base("https://api.backend.example") + urlOrPath;
        executeRequest(context, new HttpRequest("GET", url, buildRequestHeaders(context, null), queryParams), async, backendRequest);
    }

    /**
     * Validates state, converts activity entries into usage items and posts them. Failed
     * validation and an empty set go to backendRequest.onError. Zero-length intervals are reported
     * and skipped.
     */
    public void sendAppUsage(Context context, Set<AppActivityLogEntry> entries, boolean async, BackendRequest backendRequest) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            backendRequest.onError(new HttpError(e));
            return;
        }
        if (entries.isEmpty()) {
            backendRequest.onError(new HttpError("argument is empty"));
            return;
        }

        // Snapshot of each stored partner app's installed flag, keyed by package name, used to
        // mark entries below.
        final Map<String, PartnerApp> partnerApps = AppListStore.getPartnerApps(context);
        Map<String, Boolean> appFlag = new HashMap<>();
        for (PartnerApp pa : partnerApps.values()) {
            appFlag.put(pa.getPackageName(), pa.isInstalled());
        }

        JSONObject data;
        try {
            List<UsageRequest.UsageItem> usageList = new ArrayList<>();
            for (AppActivityLogEntry entry : entries) {
                // An entry whose start equals its stop is reported together with the whole entry
                // set and left out of the upload.
                boolean pairMatch = (entry.getStart() == entry.getStop());
                if (pairMatch) {
                    ErrorReport.create("usage-collection")
                            .setMessage("Found app usage with start == stop")
                            .addDatabaseLog()
                            .putLong("UsageStart", entry.getStart())
                            .putLong("UsageStop", entry.getStop())
                            .putString("UsagePackage", entry.getPackageName())
                            .putBoolean("UsageIsPartnerApp", entry.isPartnerApp())
                            .putString("AllUsage", entries.toString())
                            .send();
                } else {
                    // An entry counts as a partner app only when its package is in the snapshot
                    // and isExcluded returns false for its installed flag.
                    boolean flaggedPartnerApp = appFlag.containsKey(entry.getPackageName()) && !SdkUtils.isExcluded(appFlag.get(entry.getPackageName()));
                    usageList.add(new UsageRequest.UsageItem(entry.getPackageName(), SdkUtils.formatDate(entry.getStart()), SdkUtils.formatDate(entry.getStop()), flaggedPartnerApp));
                }
            }
            // When every entry was zero-length, only a report is sent. No request is made and
            // backendRequest is not called on this path.
            if (usageList.isEmpty()) {
                ErrorReport.create("usage-collection")
                        .setMessage("aborted (empty) usage request.")
                        .addDatabaseLog()
                        .send();
                return;
            }
            data = new UsageRequest(usageList).toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(813, "Failed to build request body", e);
        }
        String usagePath = ApiUrls.buildUrl(
                "/v1/user/%s/device/%s/sdk/%s/usage",
                SharedPreferencesProvider.getString(context, "f", null), deviceId, sdkHash);

        // The event is sent before the upload, and its failures are swallowed inside sendEvent.
        sendEvent(context, "send_usage", "system", null, null, null, true);
        httpPost(context, usagePath, data, null, null, false, async, backendRequest);
    }

    /**
     * Fetches the engagement suppression list, and only when the boolean under bl is true. All
     * four callbacks are overridden, so default handling never runs.
     */
    public void fetchPirEngagementSuppression(Context context, boolean async) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            PrivonorLogger.error("PrivonorBackend", "Exception when getting PIR Engagement Suppression list", e);
            return;
        }
        final SharedPreferencesProvider.PrefReader pr = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("f", "string"),
                new SharedPreferencesProvider.PrefSpec("bl", "boolean")
        );

        if (!pr.getBoolean("bl", false)) {
            PrivonorLogger.info("PrivonorBackend", "Skipping PIR Engagement Suppression Check, PIR Disabled for SDK");
            return;
        }

        String userId = pr.getString("f", null);
        String advancePath = ApiUrls.buildUrl(
                "/v2/reward/advance/sdk/%s/user/%s/device/%s/engagement",
                sdkHash, userId, deviceId
        );
        httpGet(context, advancePath, null, async, new BackendRequest(context) {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
                    Set<String> enrPackages;
                    // A parse failure in the inner block falls back to an empty set, which is
                    // still passed to saveSuppressedPackages. The outer catch covers failures
                    // while saving.
                    try {
                        JSONArray enrPkgArray = response.optJSONArray("EngagementSuppressed");
                        if (enrPkgArray != null) {
                            enrPackages = new HashSet<>();
                            int packagesSize = enrPkgArray.length();
                            for (int idx = 0; idx < packagesSize; idx++) {
                                enrPackages.add(enrPkgArray.getString(idx));
                            }
                        } else {
                            enrPackages = Collections.emptySet();
                        }
                    } catch (Exception e) {
                        PrivonorLogger.error("Privonor", "Exception in parsing old Advance Rewarded Packages", e);
                        enrPackages = Collections.emptySet();
                    }
                    AppListStore.saveSuppressedPackages(context, enrPackages);
                } catch (Exception e) {
                    PrivonorLogger.error("PrivonorBackend", "Exception while parsing PIR Engagement Suppression list Response.", e);
                }
            }

            @Override
            public void onError(HttpError error) {
                PrivonorLogger.error("PrivonorBackend", "Network error while retrieving PIR Engagement Suppression list",
                        new PrivonorServerException("A server error occurred (HTTP " + error.code + ")", error));
            }

            @Override
            public void onResponse(JSONArray response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a JSON array response \"" + response + "\" where a JSON object was expected");
            }

            @Override
            public void onResponse(String response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a raw string response \"" + response + "\" where a JSON object was expected");
            }
        });
    }

    /**
     * Builds the headers for one request in layers: a copy of the base map, then the extra
     * headers, then per-request values read from preferences. Null or empty values are then swept
     * out. Telephony and flight-mode values are added after the sweep, so they are never filtered.
     */
    public final Map<String, String> buildRequestHeaders(Context context, Map<String, String> extraHeaders) {
        final Context appContext = context.getApplicationContext();
        final Map<String, String> params = new HashMap<>(headers);
        final SharedPreferencesProvider.PrefReader pr = SharedPreferencesProvider.readValues(
                appContext,
                new SharedPreferencesProvider.PrefSpec("i", "boolean"),
                new SharedPreferencesProvider.PrefSpec("f", "string"),
                new SharedPreferencesProvider.PrefSpec("g", "string"),
                new SharedPreferencesProvider.PrefSpec("bb", "string"),
                new SharedPreferencesProvider.PrefSpec("bc", "string")
        );

        String userId = pr.getString("f", null);
        String externalUserId = pr.getString("g", null);
        boolean isTosAccepted = pr.getBoolean("i", false);
        String userGender = pr.getString("bb", null);
        String userDob = pr.getString("bc", null);

        String sdkWrapper = SdkSource.getWrapperName(appContext);

        // Extra headers override base headers with the same name, and are themselves overridden
        // by any per-request value set below.
        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            params.putAll(extraHeaders);
        }

        // A new random request ID is generated on every call.
        params.put("Privonor-Request-ID", UUID.randomUUID().toString());

        // The raw device ID header is sent only after TOS acceptance, matching the choice between
        // raw and hashed IDs elsewhere.
        if (isTosAccepted && deviceId != null) {
            params.put("Privonor-DeviceID", deviceId);
        }
        if (userId != null) {
            params.put("Privonor-UserUUID", userId);
        }
        if (externalUserId != null) {
            params.put("Privonor-ExternalUserID", externalUserId);
        }
        if (userGender != null) {
            params.put("Privonor-Gender", userGender);
        }
        if (userDob != null) {
            params.put("Privonor-DayOfBirth", userDob);
        }

        params.put("Privonor-ConnectionType", SdkUtils.getNetworkConnectionType(appContext));
        params.put("Privonor-Locale", SdkUtils.getLocale(appContext));
        if (!TextUtils.isEmpty(sdkWrapper)) {
            params.put("Privonor-SDKWrapper", sdkWrapper);
        }
        String browserUserAgent = SharedPreferencesProvider.getString(appContext, "AJDOE_BROWSER_USER_AGENT", null);
        if (browserUserAgent != null && !browserUserAgent.isEmpty()) {
            params.put("Privonor-BrowserUserAgent", browserUserAgent);
        }
        params.put("Privonor-IntegrationType", SdkUtils.getIntegrationType(appContext));

        // Removal goes through the iterator, because removing from the map inside the loop would
        // throw ConcurrentModificationException. For example, an empty locale value is dropped and
        // logged.
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            boolean emptyHeaderValue = entry.getValue() == null || entry.getValue().isEmpty();
            if (emptyHeaderValue) {
                it.remove();
                PrivonorLogger.warn("PrivonorBackend", "getRequestHeaders: Found Null/Empty Request Header: " + entry.getKey());
            }
        }

        // These five values and the flight-mode flag are put after the sweep, so they can reach
        // the request as null or empty.
        String networkOperatorName = SdkUtils.getNetworkOperator(appContext);
        String networkCountryISO = SdkUtils.getNetworkCountry(appContext);
        String simCountryISO = SdkUtils.getSimCountry(appContext);
        String phoneType = SdkUtils.getPhoneType(appContext);
        String simOperatorName = SdkUtils.getSimOperator(appContext);
        // Reads the global airplane-mode setting with default 0. It is sent as "0" or "1".
        int flightModeStatus = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        params.put("Privonor-NetworkOperator", networkOperatorName);
        params.put("Privonor-NetworkCountry", networkCountryISO);
        params.put("Privonor-SIMCountry", simCountryISO);
        params.put("Privonor-PhoneType", phoneType);
        params.put("Privonor-SimOperator", simOperatorName);
        params.put("Privonor-FlightMode", String.valueOf(flightModeStatus));
        return params;
    }

    /**
     * Runs the request through NetworkRequestRetrier, which passes each result to handleResponse.
     * async is the flag handed down by callers. An IOException is rethrown as
     * a security exception with code 807.
     */
    public final void executeRequest(Context context, HttpRequest request, boolean async, BackendRequest callback) throws Exception {
        try {
            new NetworkRequestRetrier(request, async, callback).execute((result, responseCallback) -> handleResponse(context, request, result, responseCallback));
        } catch (IOException e) {
            throw new PrivonorSecurityException(807, "response == null", e);
        }
    }

    /**
     * A success with a body is dispatched by shape, and the success counter is bumped once
     * dispatch returns. A success without a body, or a body that fails to parse, first reaches
     * onError and then throws. A failure reaches onError and bumps the failure counter.
     */
    public final void handleResponse(Context context, HttpRequest request, HttpResult result, BackendRequest responseCallback) throws Exception {
        boolean isSuccessful = result.isSuccessful();
        int statusCode = 0;
        if (isSuccessful) {
            String body = result.getBody();
            if (body == null) {
                HttpError error = result.getError();
                // The status code stays 0 when the result carries no error object.
                statusCode = (error != null) ? error.code : statusCode;
                responseCallback.onError(error);
                throw new PrivonorSecurityException(statusCode, "result == null", error);
            }
            try {
                // the first character of the body decides how it is parsed
                if (body.startsWith("{")) {
                    // For example, a body of {"Coins":5} goes to the JSONObject overload, [1,2]
                    // goes to the JSONArray overload, and OK goes to the string overload. A body
                    // with leading whitespace before { is treated as a string.
                    responseCallback.onResponse(new JSONObject(body));
                } else if (body.startsWith("[")) {
                    responseCallback.onResponse(new JSONArray(body));
                } else {
                    responseCallback.onResponse(body);
                }
            } catch (JSONException e) {
                responseCallback.onError(new HttpError("Error parsing JSON response " + body, e));
                throw new PrivonorSecurityException(805, "Error parsing JSON response " + body, e);
            }

            // Reached only if the callback returned without throwing, so a callback exception
            // skips the success count.
            recordRequestStats(context, request, true);
        } else {
            responseCallback.onError(result.getError());
            recordRequestStats(context, request, false);
        }
    }

    // counts successful and failed requests, event requests separately
    public static void recordRequestStats(Context context, HttpRequest request, boolean success) {
        // A null context skips counting. Event requests and all other requests use separate
        // counters: g and i for event failures and successes, f and h for the rest.
        if (context == null) {
            return;
        }
        try {
            if (!success) {
                SharedPreferencesProvider.PrefEditor editor;
                // The match is a plain substring test on the whole URL. For example,
                // ".../sdk/<hash>/event" counts as an event request.
                if (request.getUrl().contains("event")) {
                    editor = new SharedPreferencesProvider.PrefEditor().increment("dk_stat_g");
                } else {
                    editor = new SharedPreferencesProvider.PrefEditor().increment("dk_stat_f");
                }
                editor.save(context);
                return;
            }
            SharedPreferencesProvider.PrefEditor editor;
            if (request.getUrl().contains("event")) {
                editor = new SharedPreferencesProvider.PrefEditor().increment("dk_stat_i");
            } else {
                editor = new SharedPreferencesProvider.PrefEditor().increment("dk_stat_h");
            }
            editor.save(context);
        } catch (Exception e) {
            // Counter failures are only logged and never affect the request outcome.
            PrivonorLogger.error("PrivonorBackend", "Exception while updating backend request statistics.", e);
        }
    }

    /**
     * Posts a creative event for a campaign click. The relative click URL is joined to the base
     * host with query type=1. State failures and missing arguments are reported to
     * callback.onError before any body is built.
     */
    public void sendCampaignClick(Context context, String url, String creativeSetUuid, boolean async, final BackendRequest callback) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            callback.onError(new HttpError(e));
            return;
        }

        if (url == null || creativeSetUuid == null) {
            callback.onError(new HttpError("click url or creative set uuid is null"));
            return;
        }

        JSONObject data;
        try {
            String clickTime = SdkUtils.formatDate(System.currentTimeMillis());
            data = new CreativeEvent(creativeSetUuid, clickTime, "offerwall").toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(818, "Failed to build request body", e);
        }

        final String baseUrl = ApiUrls.base("https://api.backend.example") + url;
        httpPost(context, Uri.parse(baseUrl).buildUpon().appendQueryParameter("type", "1").toString(),
                data, null, null, false, async, callback);
    }

    /**
     * Looks up the stored partner app by package name and posts a creative event to its view URL.
     * No type query parameter is added.
     */
    public void trackPartnerAppClick(Context context, String packageName, boolean async, BackendRequest callback) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            callback.onError(new HttpError(e));
            return;
        }
        PartnerApp partnerApp = AppListStore.getPartnerApp(context, packageName);
        if (partnerApp == null) {
            callback.onError(new HttpError("package name " + packageName + " does not belong to a partner app"));
            return;
        }

        JSONObject data;
        try {
            String clickTime = SdkUtils.formatDate(System.currentTimeMillis());
            data = new CreativeEvent(partnerApp.getCreativeSetUuid(), clickTime, "offerwall").toJson();
        } catch (JSONException e) {
            throw new PrivonorSecurityException(818, "Failed to build request body", e);
        }

        httpPost(context, ApiUrls.base("https://api.backend.example") + partnerApp.getViewUrl(), data, null, null, false, async, callback);
    }

    /**
     * Fetches the offerwall reward for this user. A 404 is reported as "no reward available";
     * other errors and non-object replies become listener errors. A JSON object reply is parsed
     * into a reward response.
     */
    public void fetchUserReward(Context context, boolean async, final PrivonorRewardListener privonorRewardRequestListener) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            privonorRewardRequestListener.onUserReceivesRewardError(new PrivonorRewardResponseError(e));
            return;
        }

        String userId = SharedPreferencesProvider.getString(context, "f", null);
        String offerwallPath = ApiUrls.buildUrl(
                "/v1/reward/offerwall/sdk/%s/user/%s/device/%s",
                sdkHash, userId, deviceId
        );
        httpGet(context, offerwallPath, null, async, new BackendRequest(context) {
            @Override
            public void onError(HttpError error) {
                try {
                    // The default error handling may throw a security exception, which the catch
                    // below turns into a listener error carrying its code.
                    super.onError(error);
                    if (privonorRewardRequestListener == null) {
                        return;
                    }
                    if (error.code == 404) {
                        // NO reward available
                        privonorRewardRequestListener.onUserReceivesRewardError(new PrivonorRewardResponseError(new PrivonorServerException("no reward available for this user")));
                    } else {
                        privonorRewardRequestListener.onUserReceivesRewardError(new PrivonorRewardResponseError(new PrivonorServerException("A server error occurred (HTTP " + error.code + ")", error)));

                    }
                } catch (PrivonorSecurityException e) {
                    if (privonorRewardRequestListener != null) {
                        privonorRewardRequestListener.onUserReceivesRewardError(new PrivonorRewardResponseError(new PrivonorServerException("A server error occurred (HTTP " + e.getCode() + ")", e)));
                    }
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
                if (privonorRewardRequestListener == null) {
                    return;
                }
                try {
                    // A constructor failure on malformed JSON becomes a client error ("Invalid
                    // server response") for the listener.
                    PrivonorRewardResponse privonorRewardResponse = new PrivonorRewardResponse(response);
                    privonorRewardRequestListener.onUserReceivesReward(privonorRewardResponse);
                } catch (JSONException e) {
                    privonorRewardRequestListener.onUserReceivesRewardError(new PrivonorRewardResponseError(new PrivonorClientException("Invalid server response", e)));
                }
            }

            @Override
            public void onResponse(JSONArray response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a JSON array response \"" + response + "\" where a JSON object was expected");
                if (privonorRewardRequestListener != null) {
                    privonorRewardRequestListener.onUserReceivesRewardError(new PrivonorRewardResponseError(new PrivonorClientException("Unexpected server response(JSONArray)")));
                }
            }

            @Override
            public void onResponse(String response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a raw string response \"" + response + "\" where a JSON object was expected");
                if (privonorRewardRequestListener != null) {
                    privonorRewardRequestListener.onUserReceivesRewardError(new PrivonorRewardResponseError(new PrivonorClientException("Unexpected server response (string)")));
                }
            }
        });
    }

    /**
     * Same endpoint as fetchUserReward and fetchOfferwallCampaigns, but the raw reply goes
     * straight to the given callback.
     */
    public void fetchOfferwallRewards(Context context, boolean async, BackendRequest callback) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            callback.onError(new HttpError(e));
            return;
        }
        String userId = SharedPreferencesProvider.getString(context, "f", null);

        String offerwallPath = ApiUrls.buildUrl(
                "/v1/reward/offerwall/sdk/%s/user/%s/device/%s", sdkHash, userId, deviceId
        );
        httpGet(context, offerwallPath, null, async, callback);
    }

    /**
     * Fetches offerwall campaigns from the reward endpoint. It reads CoinsSum, builds the partner
     * app list and an optional promo event, stores the partner apps, and then hands everything to
     * the listener. Any parse or store exception becomes an "Invalid server response" error.
     */
    public void fetchOfferwallCampaigns(Context context, boolean async, final PrivonorCampaignListener campaignListener) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            campaignListener.onCampaignsReceivedError(new PrivonorCampaignResponseError(e));
            return;
        }
        final String userId = SharedPreferencesProvider.getString(context, "f", null);

        String offerwallPath = ApiUrls.buildUrl(
                "/v1/reward/offerwall/sdk/%s/user/%s/device/%s", sdkHash, userId, deviceId);
        httpGet(context, offerwallPath, null, async, new BackendRequest(context) {
            @Override
            public void onResponse(JSONObject response) {
                PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
                if (campaignListener == null) {
                    return;
                }

                try {
                    int coinsSum = response.optInt("CoinsSum");
                    List<PrivonorPartnerApp> partnerAppList = PrivonorPartnerApp.fromJsonArray(response);
                    PrivonorPromoEvent event = new PrivonorPromoEvent(response);
                    // An invalid promo event is replaced by null rather than rejecting the whole
                    // reply.
                    if (!event.isValid()) {
                        event = null;
                    }

                    // Partner apps are stored before the listener is notified, so code reacting to
                    // the callback sees the updated store.
                    SdkUtils.storePartnerApps(context, partnerAppList);
                    campaignListener.onCampaignsReceived(new PrivonorCampaignResponse(partnerAppList, coinsSum, event));
                } catch (Exception e) {
                    campaignListener.onCampaignsReceivedError(new PrivonorCampaignResponseError(new PrivonorClientException("Invalid server response", e)));
                }
            }

            @Override
            public void onError(HttpError error) {
                try {
                    super.onError(error);
                    if (campaignListener != null) {
                        campaignListener.onCampaignsReceivedError(new PrivonorCampaignResponseError(new PrivonorServerException("A server error occurred (HTTP " + error.code + ")", error)));
                    }
                } catch (Exception e) {
                    if (campaignListener != null) {
                        String msg = "A server error occurred";
                        // The HTTP code is appended only for a security exception, giving messages
                        // like "A server error occurred(HTTP 500)" with no space before the
                        // bracket.
                        if (e instanceof PrivonorSecurityException) {
                            msg += "(HTTP " + ((PrivonorSecurityException) e).getCode() + ")";
                        }
                        campaignListener.onCampaignsReceivedError(new PrivonorCampaignResponseError(new PrivonorServerException(msg, e)));
                    }
                }
            }

            @Override
            public void onResponse(JSONArray response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a JSON array response \"" + response + "\" where a JSON object was expected");
                if (campaignListener != null) {
                    campaignListener.onCampaignsReceivedError(new PrivonorCampaignResponseError(new PrivonorServerException("Unexpected server response (JSONArray)")));
                }
            }

            @Override
            public void onResponse(String response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a raw string response \"" + response + "\" where a JSON object was expected");
                if (campaignListener != null) {
                    campaignListener.onCampaignsReceivedError(new PrivonorCampaignResponseError(new PrivonorServerException("Unexpected server response (string)")));
                }
            }
        });
    }

    /**
     * The preferences are read before validation, because the TOS flag is needed to build the
     * error reported when validation fails.
     */
    public void requestPayout(Context context, boolean async, final PrivonorPayoutListener payoutRequestListener) throws Exception {
        final SharedPreferencesProvider.PrefReader pr = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("i", "boolean"),
                new SharedPreferencesProvider.PrefSpec("f", "string")
        );

        String userId = pr.getString("f", null);

        // For example, accepted TOS gives 1 here and 1 ^ 1 = 0 in the error below, while missing
        // TOS gives 0 and 0 ^ 1 = 1.
        int tosAccepted = pr.getBoolean("i", false) ? 1 : 0;
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            if (payoutRequestListener != null) {
                payoutRequestListener.onPayoutError(new PrivonorPayoutError(tosAccepted ^ 1, e));
            }
            return;
        }

        JSONObject data = new JSONObject();
        try {
            // The body carries only the device ID; user and SDK identify themselves through the
            // path.
            data.put("DeviceID", deviceId);
        } catch (JSONException e) {
            throw new PrivonorSecurityException(815, "Failed to build request body", e);
        }

        String payoutPath = ApiUrls.buildUrl("/v1/reward/sdk/%s/user/%s/device/%s/payout",
                sdkHash, userId, deviceId);
        httpPost(context, payoutPath, data, null, null, false, async, new BackendRequest(context) {
            @Override
            public void onResponse(JSONObject response) {
                PrivonorLogger.debug("PrivonorBackend", "JSONObject " + response);
                if (payoutRequestListener == null) {
                    return;
                }
                try {
                    int coins = response.getInt("Coins");
                    payoutRequestListener.onPayoutExecuted(coins);
                } catch (JSONException e) {
                    payoutRequestListener.onPayoutError(new PrivonorPayoutError(new PrivonorClientException("Invalid server response", e)));
                }
            }

            @Override
            public void onError(HttpError error) {
                try {
                    super.onError(error);
                    if (payoutRequestListener == null) {
                        return;
                    }
                    // On a 400 the error message is parsed as JSON and its Code field (default 0)
                    // becomes the payout error code. For example, {"Code":3} yields a payout error
                    // with code 3.
                    if (error != null && error.code == 400) {
                        try {
                            JSONObject errorResponse = new JSONObject(error.getMessage());
                            int code = errorResponse.optInt("Code", 0);
                            payoutRequestListener.onPayoutError(new PrivonorPayoutError(code));
                        } catch (JSONException e) {
                            payoutRequestListener.onPayoutError(new PrivonorPayoutError(new PrivonorClientException("Invalid server response")));
                        }
                    } else {
                        payoutRequestListener.onPayoutError(new PrivonorPayoutError(new PrivonorClientException("Invalid server response", error)));
                    }
                } catch (PrivonorSecurityException e) {
                    if (payoutRequestListener != null) {
                        payoutRequestListener.onPayoutError(new PrivonorPayoutError(new PrivonorServerException("A server error occurred (HTTP " + e.getCode() + ")", e)));
                    }
                }
            }

            @Override
            public void onResponse(JSONArray response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a JSON array response \"" + response + "\" where a JSON object was expected");
                if (payoutRequestListener != null) {
                    payoutRequestListener.onPayoutError(new PrivonorPayoutError(new PrivonorClientException("Unexpected server response (JSONArray)")));
                }
            }

            @Override
            public void onResponse(String response) {
                PrivonorLogger.warn("PrivonorBackend", "Received a raw string response \"" + response + "\" where a JSON object was expected");
                if (payoutRequestListener != null) {
                    payoutRequestListener.onPayoutError(new PrivonorPayoutError(new PrivonorClientException("Unexpected server response (string)")));
                }
            }
        });
    }

    /**
     * A GET on the same usage path that sendAppUsage posts to. The raw reply goes to the callback.
     */
    public void fetchUsage(Context context, boolean async, final BackendRequest callback) throws Exception {
        try {
            validateState(context);
        } catch (PrivonorClientException e) {
            callback.onError(new HttpError(e));
            return;
        }
        String userId = SharedPreferencesProvider.getString(context, "f", null);
        String usagePath = ApiUrls.buildUrl(
                "/v1/user/%s/device/%s/sdk/%s/usage",
                userId, deviceId, sdkHash);

        httpGet(context, usagePath, null, async, callback);
    }

    /**
     * Downloads into directory/fileName and unzips the bundle on success. The flag under ba is
     * reset to false on every exit, including exceptions, which are then reported.
     */
    public static void performBundleDownload(HttpRequest request, String directory, String fileName, ProgressListener progressListener, Context context, String bundleId, int bundleVersion) {
        try {
            HttpResult bundleResult = HttpClient.execute(request, directory, fileName, progressListener);
            if (bundleResult.isSuccessful()) {
                PrivonorLogger.debug("PrivonorBackend", "Bundle download complete. Unzipping now.");
                JSBundleUnzipper.unzipBundle(context, bundleId, bundleVersion);
            } else {
                Throwable error = bundleResult.getError();
                PrivonorLogger.error("PrivonorBackend", "Received error: " + bundleResult.getStatusCode() + "  " + error.getMessage(), error);
            }
            new SharedPreferencesProvider.PrefEditor().putBoolean("ba", false).save(context);
        } catch (Exception e) {
            new SharedPreferencesProvider.PrefEditor().putBoolean("ba", false).save(context);
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    /**
     * Delegates unchanged to performBundleDownload.
     */
    public static void runBundleDownload(HttpRequest request, String directory, String fileName, ProgressListener progressListener, Context context, String bundleId, int bundleVersion) {
        performBundleDownload(request, directory, fileName, progressListener, context, bundleId, bundleVersion);
    }

    /**
     * Sets the flag under ba to true before starting the download. With inBackground the
     * download is submitted as a task to the NETWORK executor, and this method does not reset the
     * flag itself. Otherwise the download runs in the calling thread and the flag is reset
     * afterwards. Any exception also resets the flag.
     */
    public void downloadOfferwallBundle(final Context context, String bundleUrl, final int newBundleVersion, final String bundleId, boolean inBackground) {
        try {
            HttpRequest offerwallBundleRequest = new HttpRequest("GET", bundleUrl, buildRequestHeaders(context, null), null);
            // Caching is switched off for bundle downloads.
            offerwallBundleRequest.setCached(false);

            String cacheDir = SdkUtils.JSBundle.getDirectory(context);

            ProgressListener progressListener = new ProgressListener() {
                @Override
                public void onProgress(int bytesReceived, int totalBytes) {
                    // Sends one broadcast per progress callback with the byte counts as extras,
                    // for example progress 512 and total 2048.
                    Intent downloadProgress = new Intent();
                    downloadProgress.setAction("io.privonor.sdk.DOWNLOAD_PROGRESS");
                    downloadProgress.putExtra("total", totalBytes);
                    downloadProgress.putExtra("progress", bytesReceived);
                    context.sendBroadcast(downloadProgress);
                }
            };

            new SharedPreferencesProvider.PrefEditor().putBoolean("ba", true).save(context);

            if (inBackground) {
                BundleDownloadTask downloadTask = new BundleDownloadTask(offerwallBundleRequest, cacheDir, "ow.zip", progressListener, context, bundleId, newBundleVersion);
                TaskExecutor.getInstance().submit(ExecutorType.NETWORK, downloadTask);
            } else {
                HttpResult offerwallBundleResult = HttpClient.execute(offerwallBundleRequest, cacheDir, "ow.zip", progressListener);
                if (offerwallBundleResult.isSuccessful()) {
                    PrivonorLogger.debug("PrivonorBackend", "Bundle download complete. Unzipping now.");
                    JSBundleUnzipper.unzipBundle(context, bundleId, newBundleVersion);
                } else {
                    Throwable error = offerwallBundleResult.getError();
                    PrivonorLogger.error("PrivonorBackend", "Received error: " + offerwallBundleResult.getStatusCode() + "  " + error.getMessage(), error);
                }
                new SharedPreferencesProvider.PrefEditor().putBoolean("ba", false).save(context);
            }
        } catch (Exception e) {
            PrivonorLogger.critical("PrivonorBackend", "Received error: " + e.getMessage(), e);
            new SharedPreferencesProvider.PrefEditor().putBoolean("ba", false).save(context);
        }
    }

    /**
     * Posts a test request using the SDK hash supplied by the dashboard rather than the stored
     * one. The device ID is read fresh from key c with default "error_reading", not from the
     * field. The auth header is added only when a token is given, the body is "{}", and a missing
     * callback is replaced by a default one.
     */
    public void fetchTestRequest(Context context, String dashboardAuthToken, String sdkHashFromDashboard, boolean async, final BackendRequest callback) throws Exception {
        if (context == null) {
            if (callback != null) {
                callback.onError(new HttpError(new PrivonorClientException("context is null")));
            }
            return;
        }

        String deviceId = SharedPreferencesProvider.getString(context, "c", "error_reading");

        String testRequestPath = ApiUrls.buildUrl(
                "/v1/sdk/%s/device/%s/test",
                sdkHashFromDashboard, deviceId);

        Map<String, String> additionalHeaders = new HashMap<>();
        if (dashboardAuthToken != null) {
            additionalHeaders.put("Privonor-SDKAuthToken", dashboardAuthToken);
        }

        httpPost(
                context,
                testRequestPath,
                null,
                null,
                additionalHeaders,
                false,
                async,
                callback != null ? callback : new BackendRequest(context));
    }

    /**
     * Registers the diagnostic user.
     *
     * @param token sdk token for diagnostic user (goes into the path)
     */
    public void registerDiagnosticUser(Context context, final boolean async, String token, String deviceUUID, final BackendRequest backendRequest) throws Exception {
        // The event is sent first. Any exception from the post, including network failures, is
        // rewrapped as a security exception with code 816.
        DiagnosticRequest diagnosticRequest = new DiagnosticRequest(token, sdkHash, deviceId, deviceUUID);
        String path = ApiUrls.buildUrl(
                "/v1/sdk-diagnostic/token/%s/register-user",
                token);
        sendEvent(context, "check_diagnostic_access", "system", null, null, null, true);
        try {
            httpPost(context, path, diagnosticRequest.toJson(), null, null, false, async, backendRequest);
        } catch (Exception e) {
            throw new PrivonorSecurityException(816, "Failed to build request body", e);
        }
    }

    /**
     * Uploads the diagnostic data of this device.
     *
     * @param token sdk token for diagnostic user (goes into the path)
     */
    public void uploadDiagnosticData(Context context, boolean async, String token, String deviceUUID, BackendRequest cb) throws Exception {
        // Device info and context-derived data are added to the request before it is serialized. A
        // JSON failure during serialization is rewrapped with code 817.
        DiagnosticRequest diagnosticRequest = new DiagnosticRequest(token, sdkHash, deviceId, deviceUUID)
                .withDeviceInfo()
                .attach(context);
        String path = ApiUrls.buildUrl(
                "/v1/sdk-diagnostic/token/%s/upload",
                token);
        sendEvent(context, "send_diagnostic_data", "system", null, null, null, true);
        try {
            httpPost(context, path, diagnosticRequest.toJson(), null, null, false, async, cb);
        } catch (JSONException e) {
            throw new PrivonorSecurityException(817,
                    "Failed to build request body", e);
        }
    }

    /**
     * Sets this device as diagnostic test user.
     *
     * @param token sdk token for diagnostic user (goes into the path)
     */
    public void setDiagnosticTestUser(Context context, boolean async, String token, String deviceUUID, BackendRequest cb) throws Exception {
        // Sends the event, then posts the request with cb, or a default callback when cb is null.
        DiagnosticRequest diagnosticRequest = new DiagnosticRequest(token, sdkHash, deviceId, deviceUUID);
        String path = ApiUrls.buildUrl(
                "/v1/sdk-diagnostic/token/%s/test-user",
                token);
        sendEvent(context, "diagnostic_set_test_user", "system", null, null, null, true);
        BackendRequest callback = cb != null ? cb : new BackendRequest(context);
        try {
            httpPost(context, path, diagnosticRequest.toJson(), null, null, false, async, callback);
        } catch (JSONException e) {
            throw new PrivonorSecurityException(816, "Failed to build request body", e);
        }
    }

    /**
     * Downloads an image into the cache directory under a name unique to the current millisecond.
     * It decodes the file, re-encodes it as PNG, deletes the file and passes the bytes to
     * request.onResponse. Any failure goes to request.onError.
     */
    public void downloadIcon(Context context, String iconUrl, BackendRequest request) {
        try {
            String filename = "privonor_icon_" +
                    System.currentTimeMillis() +
                    ".png";
            String dir = context.getCacheDir().getAbsolutePath();
            byte[] result = null;
            // The iconUrl argument is used as the request URL. Only the base header map is
            // sent, without the per-request headers from buildRequestHeaders.
            HttpRequest httpRequest = new HttpRequest("GET", iconUrl, headers, null);
            httpRequest.setCached(false);
            HttpResult httpResult = HttpClient.execute(httpRequest, dir, filename, null);
            if (!httpResult.isSuccessful()) {
                PrivonorLogger.error("PrivonorBackend", "Icon onError: ", httpResult.getError());
                request.onError(httpResult.getError());
                return;
            }
            File dest = new File(context.getCacheDir(), filename);
            if (!dest.exists()) {
                // A missing file after a reported success is signalled with code -998.
                request.onError(new HttpError("no downloaded file found", -998));
                return;
            }
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(dest.getAbsolutePath());
                if (bitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        // PNG is lossless, so Bitmap.compress ignores the quality value 0.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                        byte[] bytes = out.toByteArray();
                        out.close();
                        if (bytes.length != 0) {
                            // result stays null when the file cannot be decoded, encoding fails or
                            // the output is empty.
                            result = bytes;
                        }
                    } catch (Exception e) {
                        Log.w("Privonor", "getBytes: Could not convert bitmap to byte array", e);
                    }
                }
                // The file is deleted whether decoding succeeded or not. A failed delete is only
                // warned about.
                boolean deleted = dest.delete();
                if (!deleted) {
                    PrivonorLogger.warn("PrivonorBackend", "Icon onDownloadComplete: Could not delete downloaded image");
                }
                // onResponse can receive null when no usable image bytes were produced.
                request.onResponse(result);

            } catch (Exception e) {
                PrivonorLogger.error("PrivonorBackend", "Icon onDownloadComplete: ", e);
                request.onError(new HttpError(e));
            }


        } catch (Exception e) {
            PrivonorLogger.error("PrivonorBackend", "unhandled error in doDownloadIconData", e);
            request.onError(new HttpError(e));
        }
    }
}
