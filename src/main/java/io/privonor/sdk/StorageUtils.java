/*
 * Free space of the data partition: low means under 10 % of its size or under 100 MB.
 */
package io.privonor.sdk;

import android.os.Environment;
import android.os.StatFs;

public final class StorageUtils {

    public static boolean isLowStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long available = stat.getAvailableBytes();
        return available < 100L * 1024 * 1024 || available * 10 < stat.getTotalBytes();
    }
}
