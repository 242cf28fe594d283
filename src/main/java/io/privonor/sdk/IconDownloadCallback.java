/*
 * Collects one downloaded icon into a shared map under its package key; a null payload is ignored
 * and errors are only logged.
 */
package io.privonor.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class IconDownloadCallback extends BackendRequest {
    public final Map icons;
    public final String key;

    public IconDownloadCallback(NamedAsyncTask task, Context context, Map icons, String key) {
        super(context);
        this.icons = icons;
        this.key = key;
    }

    @Override
    public void onError(HttpError error) {
        Log.w("Nimbly", "getAndSaveIcons onError: ", error);
    }

    @Override
    public void onResponse(byte[] data) {
        if (data != null) {
            // Entries land in the caller's map, which getAndSaveIcons later passes to
            // AppListStore.saveIcons.
            this.icons.put(this.key, data);
        }
    }
}
