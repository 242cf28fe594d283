/*
 * Opens (and on first use creates) the SDK's device database before init uses it; a failure is
 * kept in DatabaseContentProvider.logs for error reports.
 */
package io.privonor.sdk;

import android.content.Context;

public final class DatabaseInitializer {

    public static void initialize(Context context) {
        try {
            AppListStore.getDatabase(context.getApplicationContext());
        } catch (RuntimeException e) {
            DatabaseContentProvider.log("initialize", e);
            throw e;
        }
    }
}
