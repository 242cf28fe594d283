/*
 * Long-running service that follows the device state for usage collection: on screen off, screen
 * on and dreaming changes it records the daydream state ("o") and runs a usage collection, so the
 * foreground interval ends or starts at that moment. Started and bound by init.
 */
package io.privonor.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class DeviceStatusService extends Service {

    private final IBinder binder = new Binder();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DREAMING_STARTED.equals(action) || Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                new SharedPreferencesProvider.PrefEditor().putBoolean("o", Intent.ACTION_DREAMING_STARTED.equals(action)).apply(context);
            }
            final PendingResult pending = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UsageCollector.UsageCollectorFactory.getInstance().collectUsage(context.getApplicationContext());
                    } finally {
                        pending.finish();
                    }
                }
            }, "nimbly-status").start();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(statusReceiver, filter);
        BaseAppTrackingSetup.startAppActivityTracking(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /** Binding that keeps the service alive with the host process; it only logs its state. */
    public static class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PrivonorLogger.debug("Privonor", "DeviceStatusService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PrivonorLogger.debug("Privonor", "DeviceStatusService disconnected");
        }
    }
}
