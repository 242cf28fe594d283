/*
 * Receives the diagnostics broadcast (action io.privonor.sdk.DIAGNOSTICS): extra "command" is
 * "register", "upload" or "test-user", with the dashboard "token" and the "device_uuid". The
 * backend call runs off the main thread; the broadcast's result is set when it answers (for an
 * upload, a bundle with the upload's UUID and time, see DiagnosticUploadCallback).
 */
package io.privonor.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrivonorActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskExecutor.getInstance().submit(ExecutorType.NETWORK,
                new DiagnosticsRunnable(context.getApplicationContext(), goAsync(), intent));
    }

    public static Bundle createResultBundle(Context context, String uuid, Date uploadedAt) {
        Bundle result = new Bundle();
        result.putString("app_id", context.getPackageName());
        result.putString("upload_uuid", uuid);
        result.putString("uploaded_at", SdkUtils.formatDate(uploadedAt.getTime()));
        return result;
    }

    public static class DiagnosticsRunnable implements Runnable {
        public final Context context;
        public final BroadcastReceiver.PendingResult pendingResult;
        public final String command;
        public final String token;
        public final String deviceUuid;

        public DiagnosticsRunnable(Context context, BroadcastReceiver.PendingResult pendingResult, Intent intent) {
            this.context = context;
            this.pendingResult = pendingResult;
            this.command = intent.getStringExtra("command");
            this.token = intent.getStringExtra("token");
            this.deviceUuid = intent.getStringExtra("device_uuid");
        }

        private final AtomicBoolean finished = new AtomicBoolean();

        private void finish(int resultCode) {
            if (finished.getAndSet(true)) {
                return;
            }
            pendingResult.setResult(resultCode, String.valueOf(System.currentTimeMillis()), null);
            pendingResult.finish();
        }

        @Override
        public void run() {
            try {
                BackendApi backendApi = BackendApi.getInstance(context);
                if ("upload".equals(command)) {
                    new UploadRunnable(this).run();
                } else if ("register".equals(command)) {
                    backendApi.registerDiagnosticUser(context, false, token, deviceUuid, new BackendRequest(context) {
                        @Override
                        public void onError(HttpError error) {
                            PrivonorLogger.warnWithThrowable("PrivonorActionReceiver", "Could not register diagnostic user", error);
                            finish(Activity.RESULT_CANCELED);
                        }
                    });
                    finish(Activity.RESULT_OK);
                } else if ("test-user".equals(command)) {
                    backendApi.setDiagnosticTestUser(context, false, token, deviceUuid, null);
                    finish(Activity.RESULT_OK);
                } else {
                    finish(Activity.RESULT_CANCELED);
                }
            } catch (Exception e) {
                PrivonorLogger.warnWithThrowable("PrivonorActionReceiver", "Diagnostics command " + command + " failed", e);
                finish(Activity.RESULT_CANCELED);
            }
        }

        /** Uploads the diagnostic data; DiagnosticUploadCallback completes the broadcast. */
        public static class UploadRunnable implements Runnable {
            public final DiagnosticsRunnable outer;

            public UploadRunnable(DiagnosticsRunnable outer) {
                this.outer = outer;
            }

            @Override
            public void run() {
                try {
                    BackendApi.getInstance(outer.context).uploadDiagnosticData(outer.context, true, outer.token, outer.deviceUuid,
                            new DiagnosticUploadCallback(this, outer.context));
                } catch (Exception e) {
                    PrivonorLogger.warnWithThrowable("PrivonorActionReceiver", "Could not upload diagnostic data", e);
                    outer.finish(Activity.RESULT_CANCELED);
                }
            }
        }
    }
}
