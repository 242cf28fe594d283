/*
 * The SDK's logger over android.util.Log. Debug and verbose lines are written only when the host
 * app is debuggable (set by init). reportException and critical also forward the throwable to
 * the remote log client that init installs in remoteLogClient, when there is one.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public final class PrivonorLogger {

    public static final AtomicReference<LogClient> remoteLogClient = new AtomicReference<>();
    public static volatile boolean debug;

    public static void init(Context context) {
        debug = context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void verbose(String tag, String message) {
        if (debug) {
            Log.v(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void info(String message) {
        Log.i("Privonor", message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void infoWithCause(String tag, String message, Throwable cause) {
        Log.i(tag, message, cause);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warnWithThrowable(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void reportException(String tag, Throwable throwable) {
        logException(tag, throwable);
        sendRemote(tag, String.valueOf(throwable), throwable, Severity.ERROR);
    }

    public static void critical(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        sendRemote(tag, message, throwable, Severity.FATAL);
    }

    public static void logFromWebView(String message) {
        Log.i("PrivonorWebView", message);
    }

    private static void sendRemote(String tag, String message, Throwable throwable, Severity severity) {
        LogClient client = remoteLogClient.get();
        if (client != null) {
            try {
                client.log(tag, message, throwable, severity);
            } catch (Exception e) {
                Log.w(tag, "Could not send log record", e);
            }
        }
    }
}
