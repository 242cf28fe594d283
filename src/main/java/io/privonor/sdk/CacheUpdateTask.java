/*
 * Background task that runs SdkInitTask.runStartupTasks with the given Context and returns null.
 */
package io.privonor.sdk;

import android.content.Context;

/**
 * Runs the startup tasks in the background
 */
public class CacheUpdateTask extends NamedAsyncTask {

    public CacheUpdateTask(String desc) {
        super(desc);
    }

    @Override
    public Object runTask(Context context) {
        SdkInitTask.runStartupTasks(context);
        return null;
    }
}
