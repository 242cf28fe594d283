/*
 * Supplies one UsageCollector per process, chosen by API level: AppUsageTracker up to Android 7.1
 * (API 25), ModernUsageCollector after that.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.Build;

public interface UsageCollector {
	void collectUsage(Context context);

	class UsageCollectorFactory {
		public static UsageCollector instance;

		public static UsageCollector getInstance() {
			if (instance == null) {
				instance = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ? new AppUsageTracker() : new ModernUsageCollector();
			}
			return instance;
		}
	}

}
