/*
 * Drives SDK start-up. init2 checks its input, registers the listener and starts one SdkInitTask
 * on the thread pool, using the initializing flag so only one task runs at a time. runTask calls
 * performInit, which migrates old preference keys, decides whether a server init is needed and
 * stores local parameters. When an init is needed, runTask sends the request and then runs or
 * schedules the startup tasks. onPostExecute turns the InitResult into the shared
 * initialized/initializing flags, a finished or error event, and a callback to each pending
 * listener; applyInitResponse and putConfigValues write a parsed server response into shared
 * preferences through one editor.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebSettings;


import io.privonor.protection.ProtectionException;
import io.privonor.protection.ProtectionHelper;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link AsyncTask} that is responsible for
 * <ul>
 *     <li>sending the <strong>init</strong> call to the server</li>
 *     <li>applying the {@link InitResponse} to the shared preferences</li>
 *     <li>starting the {@link DeviceStatusService}</li>
 *     <li>notifying the registered {@link PrivonorInitialisationListener}s</li>
 * </ul>
 */
public class SdkInitTask extends NamedAsyncTask {

    /**
     * Options passed in by init2, which replaces null with defaults, so this is never null there;
     * passed on to sendInit and read by performInit.
     */
    public final Privonor.Options options;
    public final String sdkHash;
    /**
     * Taken from the options at construction and sent with both the init_finished and
     * init_finished_error events.
     */
    public final PrivonorParams privonorParams;
    /**
     * Construction time; both event paths subtract it from the current time to report the Duration
     * of the init.
     */
    public final long startTime;

    /**
     * Process-wide flag, set true only by onInitSuccess and cleared on every failure in
     * onPostExecute; performInit reads it to decide whether a repeat init can be skipped.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set through getAndSet in init2 so only one init task runs at a time; reset when the task
     * finishes or cannot be started.
     */
    public static final AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Maps each listener to whether it was already notified: FALSE while pending, TRUE after
     * onInitialisationFinished; init2 prunes the TRUE entries on its next call.
     */
    public static final InitialisationListeners initListeners =
            new InitialisationListeners();


    public SdkInitTask(String sdkHash, Privonor.Options options) {
        super("init");
        this.sdkHash = sdkHash;
        this.options = options;
        this.privonorParams = options.getParams();
        // Captured here, not when the task runs, so the reported Duration includes the time the
        // task waited in the executor queue.
        this.startTime = SdkUtils.currentTimeMillis();
    }



    /**
     * Replaces every stored preference whose key begins with keyPrefix with the Name/Value pairs
     * of jsonArray, each saved under keyPrefix + Name. Old keys are removed first, so a null or
     * empty array just clears the prefix. Values keep the type org.json parsed them as (Integer,
     * Long, Double, String, Boolean); anything else, such as a nested object or JSON null, is
     * skipped. Because "config_bundle_" also starts with "config_", a call with "config_" removes
     * the bundle keys too.
     */
    public static void putConfigValues(Context context, SharedPreferencesProvider.PrefEditor editor, String keyPrefix, JSONArray jsonArray) {
        try {
            Map<String, String> existingValues = SharedPreferencesProvider.getAll(context);

            // Only keys that exist before this call are cleared; the removals go onto the caller's
            // editor and take effect when that editor is applied.
            for (String key : existingValues.keySet()) {
                if (key.startsWith(keyPrefix)) {
                    editor.remove(key);
                }
            }

            if (jsonArray == null || jsonArray.length() == 0)
                return;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                // Example: prefix "config_" with {"Name":"BestPlayOfferwall","Value":"Allow"}
                // stores the string under "config_BestPlayOfferwall", which runTask and
                // performInit read back.
                String key = keyPrefix + entry.getString("Name");
                Object value = entry.get("Value");
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    editor.putDouble(key, (Double) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            }
        } catch (JSONException jsonException) {
            // A missing Name or Value, or an element that is not an object, ends the loop here;
            // entries already put on the editor stay on it.
            PrivonorLogger.logException("Privonor", jsonException);
        }
    }

    /**
     * Apply the parsed {@link InitResponse} to the shared preferences.
     *
     * @param context                        application context
     * @param response          the response
     * @param fraudStatus                    fraud status
     */
    public static void applyInitResponse(
            final Context context,
            final InitResponse response,
            final FraudStatus fraudStatus,
            final boolean impressionConsentAccepted
    ) {
        PrivonorLogger.debug("Privonor", "JSONObject " + response);

        // Every write below goes onto this one editor, which is applied only at the end of the
        // method, so an PrivonorSecurityException from the terms check leaves all of these changes
        // unapplied.
        SharedPreferencesProvider.PrefEditor editor = new SharedPreferencesProvider.PrefEditor();
        if (response.externalUserId != null) editor.putString("g", response.externalUserId);
        if (response.userUuid != null) editor.putString("f", response.userUuid);
        if (response.newUser) {
            PrivonorLogger.info("Privonor", "This user is a new user");
        }
        if (response.pirRewardsSupported) {
            PrivonorLogger.info("Privonor", "This user supports pir rewards");
        }

        // Remote logging is set up only when the server sends a log token; the device details
        // below are gathered solely to build that client.
        if (!SdkUtils.isNullOrEmpty(response.logToken)) {
            // Collect the device data for the remote log client
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            int batteryStatus = batteryIntent.getIntExtra("status", -1);
            // 2 = charging, 5 = full
            boolean charging = batteryStatus == 2 || batteryStatus == 5;
            // Level scaled to a percentage, e.g. level 45 with scale 100 gives 4500 / 100 = 45.0.
            double batteryLevel = (double) (batteryIntent.getIntExtra("level", -1) * 100) / batteryIntent.getIntExtra("scale", -1);
            String deviceDetails = SdkUtils.getDeviceDetails(context);
            String packageName = context.getPackageName();
            PackageInfo packageInfo = null;
            try {
                // A failed package lookup leaves packageInfo null, and it is passed to DeviceInfo
                // as it is.
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignored) {
            }
            CharSequence applicationLabel = context.getPackageManager()
                    .getApplicationLabel(context.getApplicationInfo());
            boolean deviceFlagged = SdkUtils.isRooted();
            SharedPreferencesProvider.PrefReader deviceReader = SharedPreferencesProvider.readValues(context,
                    new SharedPreferencesProvider.PrefSpec("c", "string"),
                    new SharedPreferencesProvider.PrefSpec("f", "string"));
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            Point displaySize = SdkUtils.getDisplaySize(context);
            DeviceInfo deviceInfo = new DeviceInfo(deviceReader, batteryLevel, displaySize, charging, deviceDetails,
                    deviceFlagged, androidId, packageName, applicationLabel, packageInfo);
            PrivonorLogger.remoteLogClient.set(new LogClient(deviceInfo, "Privonor", response.logToken));
        }

        // These values are written on every init, unlike the two user ids above, which keep their
        // stored values when the response omits them.
        editor.putBoolean("bl", response.pirRewardsSupported);
        editor.putBoolean("ad", response.newUser);
        editor.putBoolean("ao", response.aoFlag);
        editor.putBoolean("bm", response.bmFlag);
        editor.putBoolean("am", response.amFlag);
        // performInit later compares "bb" and "bc" with the user profile in the options to decide
        // whether a repeat init is needed.
        editor.putString("bb", response.gender);
        editor.putString("bc", response.dayOfBirth);
        editor.putBoolean("aucce", response.aucceFlag);



        // Runs before the bundle configs are written, so the bundle keys it also clears are put
        // back at the end when the response has bundleConfigs.
        putConfigValues(context, editor, "config_", response.configs);

        // The terms are checked only when impression consent was not already accepted. A missing
        // tosJson then fails the whole apply with code 802, and unparsable terms with 804.
        if (!impressionConsentAccepted) {
            try {
                if (response.tosJson == null) {
                    throw new PrivonorSecurityException(802, "Permission is not provided");
                }
                TermsAcceptance termsAcceptance = new TermsAcceptance(response.tosJson);

                if (!termsAcceptance.accepted) {
                    // Terms were declined: reset preference
                    editor.putBoolean("i", false);
                }
                // In any case, propagate this to the protection library
                ProtectionHelper.setTosAccepted(context, termsAcceptance.accepted);

                // if terms were accepted, save the acceptance date and version
                if (termsAcceptance.accepted) {
                    editor.putString("j", termsAcceptance.acceptanceDate);
                    editor.putInt("k", termsAcceptance.acceptanceVersion);
                }

                if (termsAcceptance.accepted && SdkUtils.isUsagePermissionGranted(context)) {
                    // "bd" set to 60 is the value performInit checks for; any other stored value
                    // forces a fresh init on the next call.
                    editor.putInt("bd", 60);
                    editor.putInt("be", 0);
                }
            } catch (JSONException jsonException) {
                throw new PrivonorSecurityException(804, jsonException);
            }
        }

        // Stored on every call, whether or not the terms branch ran.
        editor.putInt("m", fraudStatus.getCode());

        // Each bundle with a non-empty URL is downloaded on its own; a failure is logged and stops
        // neither the other bundles nor the preference writes.
        if (response.downloadBundles) {
            if (!response.bundles.isEmpty()) {
                for (BundleInfo bundleDetails: response.bundles) {
                    if (!bundleDetails.bundleUrl.isEmpty()) {
                        try {
                            BackendApi.getInstance(context).downloadOfferwallBundle(
                                    context,
                                    bundleDetails.bundleUrl,
                                    bundleDetails.bundleVersion,
                                    bundleDetails.bundleCheckSum,
                                    true
                            );
                        } catch (Exception bundleException) {
                            PrivonorLogger.warnWithThrowable("Privonor", "Exception while downloading JS Bundle", bundleException);
                        }
                    }
                }
            } else {
                PrivonorLogger.warn("Privonor", "No bundles in SDK init response");
            }
        }

        if (response.bundleConfigs != null) {
            putConfigValues(context, editor, "config_bundle_", response.bundleConfigs);
        } else {
            PrivonorLogger.warn("Privonor", "No bundle configs in SDK init response");
        }

        // Persists everything queued on the editor above in a single apply.
        editor.apply(context);
    }

    /**
     * Public entry for starting initialization. Failed checks (null context, not the main process,
     * null or empty hash) are reported only to the given listener, and nothing starts. A valid
     * call registers the listener and starts a task unless one is already running; in that case
     * the listener waits for that task's result. Example: two quick calls with listeners A and B
     * start one task, whose onPostExecute notifies both.
     */
    public static void init2(Context context, final String sdkHash, Privonor.Options options, final PrivonorInitialisationListener initialisationListener) {
        // The logger is set up first so the checks below can log.
        PrivonorLogger.init(context);

        if (options == null) {
            options = new Privonor.Options();
        }

        // Drop the listeners that were already notified
        Iterator<Map.Entry<PrivonorInitialisationListener, Boolean>> listenerIterator = initListeners.listeners.entrySet().iterator();
        while (listenerIterator.hasNext()) {
            Map.Entry<PrivonorInitialisationListener, Boolean> next = listenerIterator.next();
            if (next.getValue() == Boolean.TRUE) {
                listenerIterator.remove();
            }
        }

        if (context == null) {
            if (initialisationListener != null) {
                initialisationListener.onInitialisationError(new PrivonorException("context is null"));
            }
            return;
        }

        // The configured process name must be set before isMainProcess is read.
        ProcessChecker.setup(context, options.getProcessName());
        if (!ProcessChecker.isMainProcess()) {
            PrivonorLogger.info("Init() Method should only run on the main process");
            if (initialisationListener != null) {
                initialisationListener.onInitialisationError(new PrivonorException("init() method should only run on the main process. Please check documentation on adding processName to Privonor.Options."));
            }
            return;
        }

        if (sdkHash == null) {
            if (initialisationListener != null) {
                initialisationListener.onInitialisationError(new PrivonorException("sdk hash is null"));
            }
            return;
        }

        if (sdkHash.isEmpty()) {
            if (initialisationListener != null) {
                initialisationListener.onInitialisationError(new PrivonorException("sdk hash is empty"));
            }
            return;
        }

        if (initialisationListener != null) {
            // putIfAbsent stores a listener passed twice only once, so it is notified once.
            initListeners.listeners.putIfAbsent(initialisationListener, Boolean.FALSE);
        }

        final boolean wasInitializing;
        // Atomic test-and-set: of several concurrent callers, exactly one sees false and starts
        // the task.
        wasInitializing = initializing.getAndSet(true);
        if (wasInitializing) {
            PrivonorLogger.info("Already initializing.");
        } else {
            try {
                // A new session id is written only while the SDK is not yet initialized, so a
                // repeat init keeps the current session.
                if (!initialized.get()) {
                    SharedPreferencesProvider.PrefEditor editor = new SharedPreferencesProvider.PrefEditor();
                    editor.putString("aj", UUID.randomUUID().toString()).apply(context);
                }
            } catch (Exception e) {
                PrivonorLogger.warnWithThrowable("Privonor", "Exception while setting Session ID", e);
            }
            final NamedAsyncTask<Object> init = new SdkInitTask(sdkHash, options);
            ErrorReport.initialize(context);

            try {
                // The Context reaches runTask on a pool thread; onPostExecute later runs with its
                // result.
                init.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            } catch (Exception e) {
                //Something went wrong, reset the initializing state.
                initializing.set(false);
                PrivonorLogger.warnWithThrowable("Privonor", "Could not execute async task to initialize the SDK", e);
                PrivonorLogger.info("Failed to start the initialization.");
                // Also, this SDK Initialization should fail
                initListeners.notifyInitialisationError(e);
                return;
            }
        }
    }

    /**
     * Gets whether the SDK was initialized.
     *
     * @return true if the SDK was initialized
     */
    public static boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Returns {@code true} if the {@link Throwable} or any of its causes is an instance of the given type.
     * @param exceptionType the {@link Throwable} type
     * @param throwable {@link Throwable}
     * @return {@code true} if the {@link Throwable} or any of its causes is an instance of the given type.
     */
    public static boolean isCausedBy(Class<? extends Throwable> exceptionType, Throwable throwable) {
        // Walks the cause chain recursively, testing the throwable, then its cause, and so on
        // until getCause returns null, where isInstance(null) is false. Example: an exception
        // wrapping a SocketTimeoutException matches SocketTimeoutException.class one level down.
        return exceptionType.isInstance(throwable)          // true if the throwable itself is of the given type
                || (throwable != null &&
                        isCausedBy(exceptionType, throwable.getCause())); // checks for throwable's cause
    }

    /**
     * Run startup tasks to continue offerwall setup after initialisation
     *
     * @param context the context
     */
    public static void runStartupTasks(final Context context) {
        // Any exception from the steps below is logged and swallowed, so callers never see a
        // failure from this method.
        try {
            SdkUtils.prepareStartup(context);
            PrivonorPackageInstallReceiver.register(context);
            Bootstrapper.start(context);

            // "i" holds the value moved from the old tos_accepted key. Usage history and
            // collection also need Android O or later and usage access.
            boolean alreadyAccepted = SharedPreferencesProvider.getBoolean(context, "i", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && alreadyAccepted
                    && SdkUtils.isUsagePermissionGranted(context)) {
                BackendApi.getInstance(context).sendUsageHistory(context, true);
                PrivonorLogger.debug("Privonor", "Collect usage on init");
                UsageCollector.UsageCollectorFactory.getInstance().collectUsage(context);
            }

            if (alreadyAccepted) {
                // Fetched whenever "i" is set, regardless of API level or usage permission.
                BackendApi.getInstance(context).fetchPirEngagementSuppression(context, true);
            }
        } catch (Exception exception) {
            PrivonorLogger.logException("Pokemon", exception);
        }
    }

    public static void scheduleCacheUpdate(final Context context) {
        final NamedAsyncTask<Object> cacheUpdate = new CacheUpdateTask("cu");
        // Runs runStartupTasks off the calling thread through CacheUpdateTask.
        cacheUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Carries out the whole init process:
     * <ol>
     *     <li>Saves parameters</li>
     *     <li>Checks if new init is necessary</li>
     *     <li>
     *         If yes, it calls the init endpoint</li>
     *     <li>Runs or schedules the startup tasks if the terms were accepted</li>
     * </ol>
     *
     * @param context the {@link Context}
     * @return the {@link InitResult}, holding the error if the init failed
     */
    @Override
    public Object runTask(Context context) {
        SdkInitTask.InitResult result;
        try {
            // A non-null result from performInit means init ended early because the SDK is already
            // initialized with the same parameters, and it is returned as is. Null means the
            // server init must be sent.
            result = performInit(context);
            if (result == null) {
                SdkUtils.prepareInit(context);
                try {
                    BackendApi.getInstance(context).sendInit(context, this.options, false, false, false);
                } catch (PrivonorSecurityException e) {
                    int errorCode = e.getCode();
                    // A 406 counts as success with no error unless the stored
                    // config_UseLegacyProtection flag is set. That early return skips finishInit
                    // and the startup tasks; otherwise the 406 is rethrown and becomes the "not
                    // available for this user" error below.
                    if (errorCode == 406 && !SharedPreferencesProvider.getBoolean(context, "config_UseLegacyProtection", false)) {
                        return new SdkInitTask.InitResult(context, null);
                    } else if (errorCode == 510) {
                        PrivonorLogger.warn("Privonor", "Init failed due to missing profile prediction data. Retry with full app list");
                        // Retried once with the last flag set; a failure in the retry goes to the
                        // outer handlers.
                        BackendApi.getInstance(context).sendInit(context, this.options, false, false, true);
                    } else {
                        throw e;
                    }
                }
                // Reached only after a send succeeded, either the first try or the 510 retry.
                SdkUtils.finishInit(context);
            } else {
                return result;
            }
            SharedPreferencesProvider.PrefReader r = SharedPreferencesProvider.readValues(
                    context,
                    new SharedPreferencesProvider.PrefSpec("i", "boolean"),
                    new SharedPreferencesProvider.PrefSpec("config_BestPlayOfferwall", "string"),
                    new SharedPreferencesProvider.PrefSpec("l", "int"),
                    new SharedPreferencesProvider.PrefSpec("bl", "boolean")
            );
            // Startup work needs "i" plus either usage permission or the "bl" flag from the init
            // response. If "l" is still 0, the tasks run here on this background thread; otherwise
            // they run in a separate CacheUpdateTask.
            if (r.getBoolean("i", false) && (SdkUtils.isUsagePermissionGranted(context) || r.getBoolean("bl", false))) {
                int usageHistoryUploads = r.getInt("l", 0);
                if (usageHistoryUploads == 0) {
                    SdkInitTask.runStartupTasks(context);
                } else {
                    SdkInitTask.scheduleCacheUpdate(context);
                }

                NotificationHelper.showEngageNotifications(context);
                boolean newBestToPlayOfferwall = "Allow".equals(
                        r.getString("config_BestPlayOfferwall", "")
                );
                result = new SdkInitTask.InitResult(context, null);
            } else {
                // Without terms or permission the init still counts as successful; only the
                // startup work is skipped.
                result = new SdkInitTask.InitResult(context, null);
            }
        } catch (ProtectionException e) {
            // Protection failures reach listeners with a generic message and without the original
            // cause.
            PrivonorLogger.info("An internal service error related to this build occurred.");
            result = new SdkInitTask.InitResult(context, new PrivonorException("An internal service error occurred."));
        } catch (PrivonorSecurityException e) {
            // Maps the code to an error: 801–899 (such as 802 from applyInitResponse) become a
            // client error, and 406 becomes "not available for this user", which onPostExecute
            // matches by message to skip error reporting. Anything else is a server error, e.g.
            // code 500 gives "A server error occurred (HTTP 500)".
            int errorCode = e.getCode();
            if (errorCode > 800 && errorCode < 900) {
                result = new SdkInitTask.InitResult(context, new PrivonorClientException("A client error occurred: " + e.getLocalizedMessage(), e));
            } else if (errorCode == 406) {
                result = new SdkInitTask.InitResult(context, new PrivonorException("not available for this user", e));
            } else {
                result = new SdkInitTask.InitResult(context, new PrivonorServerException("A server error occurred (HTTP " + errorCode + ")", e));
            }
        } catch (Exception e) {
            // Any other exception is passed on unchanged.
            result = new SdkInitTask.InitResult(context, e);
        }
        return result;
    }

    /**
     * Returns null when the caller must send the server init, or a success result when the SDK is
     * already initialized and none of the compared parameters changed. Along the way it migrates
     * legacy preference keys once, prunes old error entries and stores the hash, the "bg"
     * timestamp, the environment and the user agent. It also starts the DeviceStatusService.
     */
    public InitResult performInit(Context context) {
        PrivonorLogger.info("Started initialization.");

        // Defaults to "Java" when the options carry no source.
        String sdkSource = options.sdkSource == null ? "Java" : options.sdkSource;
        SdkSource.save(context, sdkSource);

        // One batched read of the keys used below; its values reflect storage before any write in
        // this method, including the migration.
        SharedPreferencesProvider.PrefReader r = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("r", "boolean"),
                new SharedPreferencesProvider.PrefSpec("config_BestPlayOfferwall", "string"),
                new SharedPreferencesProvider.PrefSpec("g", "string"),
                new SharedPreferencesProvider.PrefSpec("o", "boolean"),
                new SharedPreferencesProvider.PrefSpec("bb", "string"),
                new SharedPreferencesProvider.PrefSpec("bc", "string"),
                new SharedPreferencesProvider.PrefSpec("bd", "int"),
                new SharedPreferencesProvider.PrefSpec("bg", "long"),
                new SharedPreferencesProvider.PrefSpec("AJDOE_BROWSER_USER_AGENT", "string")
        );

        // Move the values of the old preference keys to the new ones
        if (Privonor.getVersion() >= 11 && !r.getBoolean("r", false)) {
            // Repeats until it succeeds: "r" is set only at the end, so a failure leaves it false
            // and the whole move is retried on the next init. Each old key is copied to its short
            // key and removed only when it is present.
            try {
                PrivonorLogger.debug("PrivonorSPP", "Updating shared preferences keys");
                SharedPreferencesProvider.PrefEditor prefEditor = new SharedPreferencesProvider.PrefEditor();

                // The default is compared on the next line, so an absent key is neither copied nor
                // removed.
                int partnerApps = SharedPreferencesProvider.getInt(context, "partner_apps_count_offerwall", -84653231);
                if (partnerApps != -84653231) {
                    prefEditor.putInt("a", partnerApps);
                    prefEditor.remove("partner_apps_count_offerwall");
                }

                String gaid = SharedPreferencesProvider.getString(context, "gaid", null);
                if (gaid != null) {
                    prefEditor.putString("c", gaid);
                    prefEditor.remove("gaid");
                }

                String userAgent = SharedPreferencesProvider.getString(context, "webview_user_agent", null);
                if (userAgent != null) {
                    prefEditor.putString("d", userAgent);
                    prefEditor.remove("webview_user_agent");
                }

                String userUuid = SharedPreferencesProvider.getString(context, "user_uuid", null);
                if (userUuid != null) {
                    prefEditor.putString("f", userUuid);
                    prefEditor.remove("user_uuid");
                }

                String externalUserId = SharedPreferencesProvider.getString(context, "external_user_id", null);
                if (externalUserId != null) {
                    prefEditor.putString("g", externalUserId);
                    prefEditor.remove("external_user_id");
                }

                String apiKey = SharedPreferencesProvider.getString(context, "api_key", null);
                if (apiKey != null) {
                    prefEditor.putString("h", apiKey);
                    prefEditor.remove("api_key");
                }

                // Booleans are copied unconditionally with a default (false here, true for
                // screen_was_off), so "i" exists after migration even if the old key never did.
                prefEditor.putBoolean("i", SharedPreferencesProvider.getBoolean(context, "tos_accepted", false));
                prefEditor.remove("tos_accepted");

                String tosDate = SharedPreferencesProvider.getString(context, "tos_accepted_date", null);
                if (tosDate != null) {
                    prefEditor.putString("j", tosDate);
                    prefEditor.remove("tos_accepted_date");
                }

                int tosVersion = SharedPreferencesProvider.getInt(context, "tos_accepted_version", -84653231);
                if (tosVersion != -84653231) {
                    prefEditor.putInt("k", tosVersion);
                    prefEditor.remove("tos_accepted_version");
                }

                int fraudStatus = SharedPreferencesProvider.getInt(context, "fraud_status", -84653231);
                if (fraudStatus != -84653231) {
                    prefEditor.putInt("m", fraudStatus);
                    prefEditor.remove("fraud_status");
                }

                int bundleVersion = SharedPreferencesProvider.getInt(context, "bundle_version", -84653231);
                if (bundleVersion != -84653231) {
                    prefEditor.putInt("n", bundleVersion);
                    prefEditor.remove("bundle_version");
                }

                prefEditor.putBoolean("o", SharedPreferencesProvider.getBoolean(context, "is_daydreaming", false));
                prefEditor.remove("is_daydreaming");

                prefEditor.putBoolean("p", SharedPreferencesProvider.getBoolean(context, "screen_was_off", true));
                prefEditor.remove("screen_was_off");

                // Same absence check, using a long default.
                long lastJobRun = SharedPreferencesProvider.getLong(context, "last_job_run", -263786244367L);
                if (lastJobRun != -263786244367L) {
                    prefEditor.putLong("q", lastJobRun);
                    prefEditor.remove("last_job_run");
                }
                prefEditor.putBoolean("r", true);
                prefEditor.apply(context);
            } catch (Exception e) {
                PrivonorLogger.logException("PrivonorSPP", e);
                // On failure only a stat is recorded; "r" stays unset.
                new SharedPreferencesProvider.PrefEditor().increment("dk_stat_b").apply(context);
            }
        }

        try {
            // The clean-up call runs only when storage is low, and a failure in it is logged
            // without stopping init.
            if (StorageUtils.isLowStorage()) {
                IdleDeviceWorker.getWorkManager(context).pruneWork();
            }
            PrivonorLogger.info("Privonor", "RemoteWorkManager clean-up done");
        } catch (Exception e) {
            PrivonorLogger.infoWithCause("Privonor", "Unable to clean up", e);
        }

        // Is this already initialized with the same parameters?
        boolean shouldInit = false;
        String externalId;

        // On a repeat call, init is redone when the user id in the options differs from stored
        // "g", when "bd" is not 60, or when the profile's gender or day of birth differs
        // from "bb"/"bc". Example: stored "g" = "u1" with user id "u2" in the options forces a new
        // init; a null user id never does.
        if (this.initialized.get()) {
            boolean bestToPlay = "Allow".equals(
                    r.getString("config_BestPlayOfferwall", "")
            );

            externalId = options.getExternalUserId();
            if (externalId != null && !externalId.equals(r.getString("g", null))) {
                shouldInit = true;
            }

            int storedBucketSize = r.getInt("bd", 0);
            if (storedBucketSize != 60) {
                shouldInit = true;
            }

            PrivonorUserProfile userProfile = options.getUserProfile();
            if (userProfile != null) {
                String persistedGender = r.getString("bb", "");
                Date persistedDayOfBirth = SdkUtils.parseDate(r.getString("bc", null));
                boolean identicalDaysOfBirth = persistedDayOfBirth == userProfile.getDayOfBirth();
                if (null != persistedDayOfBirth) {
                    identicalDaysOfBirth |= persistedDayOfBirth.equals(userProfile.getDayOfBirth());
                }
                if (!persistedGender.equals(userProfile.getGender()) || !identicalDaysOfBirth) {
                    shouldInit = true;
                }
            }

            // Nothing changed: startup tasks are refreshed in the background and a success result
            // ends the run without contacting the server.
            if (!shouldInit) {
                scheduleCacheUpdate(context);
                PrivonorLogger.info("Already initialized.");
                return new SdkInitTask.InitResult(context, null);
            }
        }

        // Remove error sending entries older than a day, checked at most once a day
        long lastChecked = SharedPreferencesProvider.getLong(context, "v", 0L);
        // 86400000 ms is 24 hours. "v" records the last prune, so this scan over all preferences
        // runs at most once a day, removing "__err" entries whose stored millisecond timestamp is
        // more than 24 hours old.
        if (System.currentTimeMillis() - lastChecked > 86400000L) {
            Map<String, String> all = SharedPreferencesProvider.getAll(context);
            SharedPreferencesProvider.PrefEditor editor = new SharedPreferencesProvider.PrefEditor();
            for (Map.Entry<String, String> entry : all.entrySet()) {
                if (entry.getKey().startsWith("__err")) {
                    long timestamp = Long.parseLong(entry.getValue());
                    if (System.currentTimeMillis() - timestamp > 86400000L) {
                        editor.remove(entry.getKey());
                        PrivonorLogger.verbose("Privonor", "Removing error sending entry <" + entry.getKey() + ";" + entry.getValue() + ">");
                    }
                }
            }
            editor.putLong("v", System.currentTimeMillis());
            editor.apply(context);
        }

        SharedPreferencesProvider.PrefEditor editor = new SharedPreferencesProvider.PrefEditor();
        // The hash is overwritten on every full init.
        editor.putString("h", sdkHash);
        // "bg" is written only once, while no value is stored yet.
        if (r.getLong("bg", 0L) == 0L) {
            editor.putLong("bg", System.currentTimeMillis());
        }
        if (options.getEnvironment() != null) {
            editor.putString("s", options.getEnvironment().name());
        }
        // The default WebView user agent is looked up only when none is cached.
        if (r.getString("AJDOE_BROWSER_USER_AGENT", null) == null) {
            editor.putString("AJDOE_BROWSER_USER_AGENT", String.valueOf(WebSettings.getDefaultUserAgent(context)));
        }
        editor.apply(context);

        final NamedAsyncTask<Object> serviceDataTask =
                new DeviceStatusServiceTask("s");
        // Runs a DeviceStatusServiceTask alongside the service start below.
        serviceDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);

        try {
            int sdkInt = Build.VERSION.SDK_INT;
            Intent serviceIntent = new Intent(context, DeviceStatusService.class);
            // From Android O the service is first bound through the application context with
            // BIND_AUTO_CREATE, then started; a failure only logs a warning.
            if (sdkInt >= Build.VERSION_CODES.O) {
                context.getApplicationContext().bindService(serviceIntent, new DeviceStatusService.Connection(), Context.BIND_AUTO_CREATE);
            }
            context.startService(serviceIntent);
        } catch (Exception exc) {
            PrivonorLogger.warnWithThrowable("Privonor", "Could not start DeviceStatusService", exc);
        }

        try {
            int sdkInt = Build.VERSION.SDK_INT;
            Intent serviceIntent = new Intent(context, DeviceStatusService.class);
            if (sdkInt >= Build.VERSION_CODES.O) {
                context.getApplicationContext().bindService(serviceIntent, new DeviceStatusService.Connection(), Context.BIND_AUTO_CREATE);
            }
            context.startService(serviceIntent);
        } catch (Exception exc) {
            PrivonorLogger.warnWithThrowable("Privonor", "Could not start DeviceStatusService", exc);
        }
        // Null tells runTask to send the server init.
        return null;
    }

    /**
     * Outcome passed from runTask to onPostExecute; a null error means success.
     */
    public static class InitResult {
        public final WeakReference<Context> contextRef;
        public final Exception error;

        public InitResult(Context context, Exception error) {
            // Held weakly so a pending result does not keep the Context alive; onPostExecute
            // handles a cleared reference.
            this.contextRef = new WeakReference<>(context);
            this.error = error;
        }

        public static WeakReference<Context> getContextReference(InitResult result) {
            return result.contextRef;
        }
    }

    /**
     * Marks the SDK as initialized and sends an init_finished event with the Duration when a
     * context is available. It then notifies each pending listener once; a failed event send is
     * only logged.
     */
    public final void onInitSuccess(Context context) {
        // Flags change before listeners run, so a listener that calls isInitialized sees true, and
        // a new init2 call can start a task.
        initialized.set(true);
        initializing.set(false);
        PrivonorLogger.info("Initialized successfully.");
        if (context != null) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("Duration", System.currentTimeMillis() - startTime);
            } catch (JSONException e) {
                PrivonorLogger.warn("Privonor", "Cannot create extra");
            }

            try {
                BackendApi.getInstance(context).sendEvent(context, "init_finished", "system", null, extra, privonorParams, true);
            } catch (Exception e) {
                PrivonorLogger.warnWithThrowable("Privonor", "Exception while sending user event", e);
            }
        }
        for (Map.Entry<PrivonorInitialisationListener, Boolean> entry : initListeners.listeners.entrySet()) {
            if (entry.getValue() == Boolean.FALSE) {
                PrivonorInitialisationListener listener = entry.getKey();
                // Marked as notified before the callback, so a later success does not call it
                // again; init2 then prunes the entry.
                initListeners.listeners.put(listener, Boolean.TRUE);
                listener.onInitialisationFinished();
            }
        }
    }

    @Override
    public void onPostExecute(Object result) {
        SdkInitTask.InitResult initResult = (SdkInitTask.InitResult) result;
        super.onPostExecute(result);
        // May be null if the Context was collected while the task ran.
        final Context sdkInitContext = InitResult.getContextReference(initResult).get();
        try {
            // everything went well, no errors
            if (initResult.error == null) {
                // An exception thrown by the success handler is only logged; no error callback
                // follows.
                onInitSuccess(sdkInitContext);
                return;
            }
        } catch (Exception e) {
            PrivonorLogger.warn("Privonor", "Error in Init Success Handler.");
            return;
        }
        // Both failure paths clear both flags and notify the pending listeners; without a context,
        // no event or error report is sent.
        if (sdkInitContext == null) {
            // The context was garbage collected; the listeners still have to be notified.
            PrivonorLogger.warn("Privonor", "onPostExecute: Context was GC'd!");
            Exception error = initResult.error;
            // Also, this SDK Initialization should fail
            initialized.set(false);
            initializing.set(false);
            PrivonorLogger.info("Initialization failed with error \"" + error.getMessage() + "\".");
            initListeners.notifyInitialisationError(error);
        } else {
            initialized.set(false);
            initializing.set(false);

            JSONObject additionalData = new JSONObject();
            JSONObject extra = new JSONObject();

            try {
                additionalData.put("ErrorMessage", initResult.error.getMessage());
                extra.put("Duration", System.currentTimeMillis() - startTime);
            } catch (JSONException e) {
                PrivonorLogger.warnWithThrowable("Privonor", "Exception while constructing init user event context", e);
            }

            try {
                BackendApi.getInstance(sdkInitContext).sendEvent(
                        sdkInitContext,
                        "init_finished_error",
                        "system",
                        additionalData,
                        extra,
                        privonorParams,
                        true
                );
            } catch (Exception e) {
                PrivonorLogger.warnWithThrowable("Privonor", "Exception while sending user event", e);
            }

            // Matches the message runTask sets for code 406.
            boolean notUserError = !"not available for this user".equals(initResult.error.getMessage());

            // Network errors are not reported
            if (notUserError
                    && !isCausedBy(java.net.UnknownHostException.class, initResult.error)
                    && !isCausedBy(java.net.SocketException.class, initResult.error)
                    && !isCausedBy(TimeoutException.class, initResult.error)
                    && !isCausedBy(SocketTimeoutException.class, initResult.error)
                    && !isCausedBy(SSLHandshakeException.class, initResult.error)
                    && !isCausedBy(ConnectException.class, initResult.error)) {
                // Reported only for errors not caused by the user being unavailable, by timeouts,
                // SSL handshake or connection failures, unknown hosts or other socket failures.
                ErrorReport.create("init")
                        .setMessage("Error while initializing the SDK")
                        .setThrowable(initResult.error)
                        .send();
            }

            // Also, this SDK Initialization should fail
            initListeners.notifyInitialisationError(initResult.error);
        }
    }

}
