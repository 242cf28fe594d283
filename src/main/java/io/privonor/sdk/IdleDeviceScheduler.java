/*
 * Builds a work request for IdleDeviceWorker, tagged IdleDeviceWorker, and hands it over under
 * that same name with the caller's policy; any failure is only logged.
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import y2.a_2;
import y2.d_2;

public final class IdleDeviceScheduler {
    public static void startIdleDeviceWorker(Context context, d_2 workPolicy) {
        try {
            // The builder's values, 1 minute and linear with 30 seconds, are fixed here; callers
            // choose only the policy.
            y2.m.a_2 workRequestBuilder = new y2.m.a_2(IdleDeviceWorker.class);
            workRequestBuilder.g(1L, TimeUnit.MINUTES);
            workRequestBuilder.a("IdleDeviceWorker");
            workRequestBuilder.e(a_2.LINEAR, 30L, TimeUnit.SECONDS);

            y2.m workRequest = workRequestBuilder.b();

            l3.e_2.d(context).c("IdleDeviceWorker", workPolicy, workRequest);
        } catch (Exception e) {
            SdkLogger.errorWithException("Nimbly", "Unable to startIdleDeviceWorker", e);
        }
    }
}
