/*
 * Builds a tagged error report through chained setters (message, severity, throwable and typed
 * extras) and delivers it with send. When a report client is available, send logs the extras as
 * attributes through it; otherwise it falls back to PrivonorLogger.error. The timestamp is taken
 * when the report is constructed, not when it is sent. send, initialize and addDatabaseLog catch
 * exceptions, so failures during reporting do not reach the caller.
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use this class to create a simple error report for logs.
 */
public final class ErrorReport {

    public final String tag;
    public final long timestamp;
    public final Map<String, Object> extras = new HashMap<>();
    public String message;
    public Throwable throwable;
    public Severity severity;

    public ErrorReport(String tag) {
        this.tag = tag;
        this.timestamp = SdkUtils.currentTimeMillis();
        this.severity = Severity.ERROR;
        // This default throwable carries the tag, so a stack trace exists even if setThrowable is
        // never called or only receives null.
        this.throwable = new Exception("Error Report: " + tag);
    }

    public static void initialize(Context context) {
        try {
            DatabaseInitializer.initialize(context);
        } catch (Exception error) {
            PrivonorLogger.logException("Pokemon", error);
        }
    }

    /**
     * Entry-Point: Creates a new error report.
     *
     * @param tag the tag for logging
     * @return a new error report
     */
    public static ErrorReport create(String tag) {
        return new ErrorReport(tag);
    }

    public ErrorReport addDatabaseLog() {
        try {
            StringBuilder text = new StringBuilder();
            List<String> logs = DatabaseContentProvider.logs;
            // Numbers each entry by its index, one per line: logs [a, b] become "0: a\n1: b\n",
            // stored under DatabaseLog. Any exception leaves the extras unchanged and the report
            // is still returned.
            for (int i = 0; i < logs.size(); i++) {
                text.append(i).append(": ").append(logs.get(i)).append('\n');
            }

            putString("DatabaseLog", text.toString());

        } catch (Exception ignored) {
        }
        return this;
    }

    public ErrorReport setSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public ErrorReport setMessage(String message) {
        this.message = message;
        return this;
    }

    public ErrorReport putInt(String key, int value) {
        // extras is a HashMap, so a repeated key replaces the earlier value whatever its type.
        this.extras.put(key, value);
        return this;
    }

    public ErrorReport putLong(String key, long value) {
        this.extras.put(key, value);
        return this;
    }

    public ErrorReport putString(String key, String value) {
        this.extras.put(key, value);
        return this;
    }

    public ErrorReport putBoolean(String key, boolean value) {
        this.extras.put(key, value);
        return this;
    }

    public ErrorReport setThrowable(Throwable throwable) {
        // A null argument is ignored, keeping the default or previously set throwable.
        if (throwable != null) {
            this.throwable = throwable;
        }
        return this;
    }

    /**
     * Entry-Point: Sends the error report.
     */
    public void send() {
        try {
            LogClient logClient = PrivonorLogger.remoteLogClient.get();

            if (logClient == null) {
                // Without a report client, the extras, severity and timestamp are dropped and only
                // the tag, message and throwable reach PrivonorLogger.error; a null message prints as "Error
                // Report: null".
                PrivonorLogger.error(tag, "Error Report: " + message, throwable);
                return;

            }

            // The extras plus the formatted timestamp and the severity name become attributes of
            // the client returned by withAttributes, which then logs at the chosen severity; any
            // exception is swallowed.
            logClient.withAttributes(
                    new LogAttributes(extras)
                            .put("report.timestamp", SdkUtils.formatDate(timestamp))
                            .put("report.severity", severity.toString())
            ).log(
                    tag,
                    "Error Report: " + message,
                    throwable,
                    severity
            );
        } catch (Exception ignored) {
        }
    }

}
