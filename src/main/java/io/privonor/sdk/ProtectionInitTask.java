/*
 * Runs the protection initialization at most once at a time per process. The static initialize
 * entry checks its input and the shared initializing and initialized flags, saves settings, then
 * starts this task on the AsyncTask thread pool. runTask does the backend init and the protection
 * setup off the main thread and wraps the outcome in a TaskResult. onPostExecute then sets the
 * flags, posts a timing event and tells the listener. initializing must be cleared on every exit
 * path, while initialized lets later calls finish at once.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.AsyncTask;

import io.privonor.protection.ProtectionHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtectionInitTask extends NamedAsyncTask {

    /**
     * Both flags are static, so they are shared by every instance and every caller in the process.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final AtomicBoolean initializing = new AtomicBoolean(false);

    public final Privonor.Options options;
    public final PrivonorInitialisationListener listener;
    public final PrivonorParams params;

    public final long startTime;

    public ProtectionInitTask(Privonor.Options options, PrivonorInitialisationListener listener) {
        super("pinit");
        this.options = options;
        this.listener = listener;
        this.params = options.getParams();
        // startTime is taken at construction, so the reported Duration also covers the time the
        // task waited in the executor.
        startTime = SdkUtils.currentTimeMillis();
    }

    @Deprecated
    public static void initialize(final Context context, String sdkHash, Privonor.Options options, String googleProjectId, String googleApiKey, final PrivonorInitialisationListener listener) {
        PrivonorParams privonorParams = ParamsFactory.create(googleProjectId, googleApiKey);
        if (options == null) {
            options = new Privonor.Options();
        }
        options.setParams(privonorParams);

        if (context == null) {
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("context is null"));
            }
            return;
        }

        // The task is built before the guard checks, but it is started only at the end if they all
        // pass.
        AsyncTask<Context, Void, TaskResult> initTask = new ProtectionInitTask(options, listener);

        ErrorReport.initialize(context);
        // getAndSet makes the check and the claim one atomic step, so of two concurrent callers
        // only one proceeds. The other gets an error and leaves the flag as it is.
        if (initializing.getAndSet(true)) {
            PrivonorLogger.info("Already initializing protection.");
            if (listener != null) {
                listener.onInitialisationError(new PrivonorException("already initializing protection"));
            }
            return;
        }

        PrivonorLogger.info("Started protection initialization.");
        if (initialized.get()) {
            // A finished run is reused when no external user id is given, or when it equals the stored "g"
            // value. A different external user id falls through and runs initialization again.
            if (options.getExternalUserId() == null || options.getExternalUserId().equals(SharedPreferencesProvider.getString(context, "g", null))) {
                PrivonorLogger.info("Already initialized protection.");
                if (listener != null) {
                    listener.onInitialisationFinished();
                }
                // The flag was claimed above, so it has to be released on this early exit, or
                // every later call would be rejected as already initializing.
                initializing.set(false);
                return;
            }
        }

        SharedPreferencesProvider.PrefEditor editor = new SharedPreferencesProvider.PrefEditor();
        // The SDK hash is written even when it is null; the environment is written only when set, by
        // its enum name.
        editor.putString("h", sdkHash);
        if (options.getEnvironment() != null) {
            editor.putString("s", options.getEnvironment().name());
        }
        editor.apply(context);

        try {
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        } catch (Exception e) {
            // If the task could not be started, onPostExecute will never run, so the flag is
            // released here.
            initializing.set(false);
            PrivonorLogger.warnWithThrowable("Privonor", "Could not execute async task to initialize the protection", e);
            PrivonorLogger.info("Failed to start the protection initialization.");
            if (listener != null) {
                listener.onInitialisationError(e);
            }
        }
    }

    public static boolean isInitialized() {
        // Also true when the full SDK initialization has finished.
        return initialized.get() || SdkInitTask.isInitialized();
    }

    @Override
    public Object runTask(Context context) {
        TaskResult result;
        try {
            // The steps run in order, and an exception stops the rest; the first failure becomes
            // the task's error.
            SdkUtils.prepareInit(context);

            BackendApi backendApi = BackendApi.getInstance(context);
            backendApi.sendInit(context, options, true, false, false);

            ProtectionHelper.initialize(context, true);

            SdkUtils.finishInit(context);

            result = new TaskResult(context, null);

        } catch (PrivonorSecurityException e) {
            int statusCode = e.getCode();
            // Codes 800 to 899 become client errors, and 406 becomes "not available for this
            // user". Any other code, for example 503, becomes "A server error occurred (HTTP
            // 503)".
            if (statusCode >= 800 && statusCode < 900) {
                result = new TaskResult(context, new PrivonorClientException("A client error occurred: " + e.getLocalizedMessage(), e));
            } else if (statusCode == 406) {
                result = new TaskResult(context, new PrivonorException("not available for this user", e));
            } else {
                result = new TaskResult(context, new PrivonorServerException("A server error occurred (HTTP " + statusCode + ")", e));
            }
        } catch (Exception e) {
            result = new TaskResult(context, e);
        }
        return result;
    }

    @Override
    public void onPostExecute(Object mixedResult) {
        // Runs on the main thread after runTask. Both branches clear initializing, so a new
        // attempt can start.
        TaskResult result = (TaskResult)mixedResult;

        Exception error = TaskResult.getError(result);
        // The context may have been collected meanwhile. In that case the events and the error
        // report are skipped, but the listener is still called.
        Context context = TaskResult.getContext(result).get();

        if (error == null) {
            initialized.set(true);
            initializing.set(false);
            PrivonorLogger.info("Initialized protection successfully.");

            if (context != null) {
                JSONObject extra = new JSONObject();
                try {
                    // Duration is the milliseconds elapsed since construction.
                    extra.put("Duration", System.currentTimeMillis() - startTime);
                } catch (JSONException e) {
                    PrivonorLogger.warn("Privonor", "Cannot create extra");
                }
                try {
                    BackendApi.getInstance(context).sendEvent(context, "init_finished", "system", null, extra, params, true);
                } catch (Exception e) {
                    PrivonorLogger.warnWithThrowable("Privonor", "Error while posting user event", e);
                }
            }

            if (listener != null) {
                listener.onInitialisationFinished();
            }
        } else {
            initialized.set(false);
            initializing.set(false);
            PrivonorLogger.info("Protection initialization failed with error \"" + error.getMessage() + "\".");

            if (context != null) {
                JSONObject additionalData = new JSONObject();
                JSONObject extra = new JSONObject();
                try {
                    additionalData.put("ErrorMessage", error.getMessage());
                    extra.put("Duration", System.currentTimeMillis() - startTime);
                } catch (JSONException e) {
                }
                try {
                    BackendApi.getInstance(context).sendEvent(context, "init_finished_error", "system", additionalData, extra, params, true);
                } catch (Exception e) {
                    PrivonorLogger.warnWithThrowable("Privonor", "Error while posting user event", e);
                }

                // The 406 outcome is recognised by its message text: it is still sent as an event,
                // but not as an error report. Changing that message in runTask changes this check.
                if (!"not available for this user".equals(error.getMessage())) {
                    ErrorReport.create("init")
                            .setMessage("Error while initializing protection")
                            .setThrowable(error)
                            .send();
                }
            }

            if (listener != null) {
                listener.onInitialisationError(error);
            }
        }
    }

    /**
     * Holds the outcome of runTask; error is null on success.
     */
    public static class TaskResult {
        public final WeakReference<Context> context;
        public final Exception error;

        public TaskResult(Context context, Exception error) {
            // A weak reference, so a finished result does not keep the context alive.
            this.context = new WeakReference<>(context);
            this.error = error;
        }

        public static WeakReference<Context> getContext(TaskResult result) {
            return result.context;
        }

        public static Exception getError(TaskResult result) {
            return result.error;
        }
    }
}
