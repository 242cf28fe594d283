/*
 * A timer task that falls back to loading the web bundle directly. When the "ba" preference is
 * still false, it moves to the UI thread, hides the loading view, shows the content view,
 * unregisters the bundle receiver and calls PrivonorActivity.loadWebBundle. If that call throws, the
 * activity is finished.
 */
package io.privonor.sdk;

import android.content.Context;
import android.view.View;

import java.util.TimerTask;

/**
 * Task which, when run, checks whether the offerwall bundle is available. If it is not, this task shows the content
 * view and loads the web bundle directly; the activity is closed if that fails.
 */
public class WebLoadTask extends TimerTask {

    public final PrivonorActivity activity;
    public final Context context;


    public WebLoadTask(PrivonorActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {

        // When "ba" is true nothing happens here, and the timer is left running.
        if (!SharedPreferencesProvider.getBoolean(context, "ba", false)) {
            // View changes have to be made on the UI thread, but TimerTask.run executes on the
            // timer's own thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PrivonorActivity.getLoadingView(activity).setVisibility(View.GONE);
                    activity.contentView.setVisibility(View.VISIBLE);
                    activity.unregisterReceiver(PrivonorActivity.getBundleReceiver(activity));

                    try {
                        PrivonorActivity.loadWebBundle(activity, context);
                    } catch (Exception e) {
                        PrivonorLogger.error("PrivonorActivity", "Exception while loading web bundle", e);
                        PrivonorLogger.info("Device error while loading offerwall");
                        activity.finish();
                    }
                }
            });

            // make sure we don't get called again
            PrivonorActivity.getBundleTimer(activity).cancel();
        }
    }
}
