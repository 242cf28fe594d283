/*
 * Builds a work request for IdleDeviceWorker, tagged IdleDeviceWorker, and hands it over under
 * that same name with the caller's policy; any failure is only logged.
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

public final class IdleDeviceScheduler {
    public static void startIdleDeviceWorker(Context context, ExistingWorkPolicy workPolicy) {
        try {
            // The builder's values, 1 minute and linear with 30 seconds, are fixed here; callers
            // choose only the policy.
            OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(IdleDeviceWorker.class);
            workRequestBuilder.setInitialDelay(1L, TimeUnit.MINUTES);
            workRequestBuilder.addTag("IdleDeviceWorker");
            workRequestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.SECONDS);

            OneTimeWorkRequest workRequest = workRequestBuilder.build();

            IdleDeviceWorker.getWorkManager(context).enqueueUniqueWork("IdleDeviceWorker", workPolicy, workRequest);
        } catch (Exception e) {
            PrivonorLogger.error("Nimbly", "Unable to startIdleDeviceWorker", e);
        }
    }
}
