/*
 * Background task that starts app activity tracking and then the DeviceStatusService.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * This task starts app activity tracking and the device status service.
 */
public class DeviceStatusServiceTask extends NamedAsyncTask {

    /**
     * Instantiates a new Device status service task.
     */
    public DeviceStatusServiceTask(String name) {
        super(name);
    }

    @Override
    public Object runTask(Context context) {
        // Tracking starts outside the try, so a failed service start doesn't undo it, and an
        // exception from tracking itself is not caught here.
        BaseAppTrackingSetup.startAppActivityTracking(context);
        try {
            final int version = Build.VERSION.SDK_INT;

            Intent intent = new Intent(context, DeviceStatusService.class);
            if (version >= Build.VERSION_CODES.O) {
                // From API 26 the service is also bound with BIND_AUTO_CREATE through the
                // application context before startService runs.
                context.getApplicationContext().bindService(intent, new DeviceStatusService.Connection(), Context.BIND_AUTO_CREATE);
            }
            context.startService(intent);
            PrivonorLogger.info("Privonor", "Started DeviceStatusService");
        } catch (Exception e) {
            PrivonorLogger.warnWithThrowable("Privonor", "Could not start DeviceStatusService", e);
        }

        // The task yields no result value.
        return null;
    }
}
