/*
 * WorkManager job for an idle device: once the screen is off it runs a usage collection, which
 * closes the last foreground interval; while the device is in use it asks to be retried (linear
 * 30 s backoff, set by IdleDeviceScheduler). getWorkManager initialises WorkManager with the default
 * configuration when the host's manifest did not.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class IdleDeviceWorker extends Worker {

    public IdleDeviceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        PowerManager power = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (power != null && power.isInteractive()) {
            return Result.retry();
        }
        UsageCollector.UsageCollectorFactory.getInstance().collectUsage(getApplicationContext());
        return Result.success();
    }

    public static synchronized WorkManager getWorkManager(Context context) {
        try {
            return WorkManager.getInstance(context);
        } catch (IllegalStateException notInitialised) {
            WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
            return WorkManager.getInstance(context);
        }
    }
}
