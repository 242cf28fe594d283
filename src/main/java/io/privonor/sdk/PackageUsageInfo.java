/*
 * Holds one installed package's name, first install time, flag bits and summed usage seconds. It
 * fills itself from a PackageInfo and writes itself to a Bundle. Equality uses only the name and
 * the install time.
 */
package io.privonor.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

/**
 * Package name and first install time of an app installation, together with its usage flags and seconds.
 */

public final class PackageUsageInfo extends BasePrivonorModel {
    /**
     * {@link PackageInfo#packageName}
     */
    public String packageName;
    /**
     * {@link PackageInfo#firstInstallTime}
     */
    public long firstInstalledAt;
    /**
     * Bit flags of this installation; 4 marks a system app.
     */
    public int flags;
    /**
     * Total usage seconds; isUsageAllowed treats any value above 0 as used.
     */
    public long secondsSum;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getFirstInstalledAt() {
        return firstInstalledAt;
    }

    public void setFirstInstalledAt(long val) {
        firstInstalledAt = val;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int val) {
        flags = val;
    }

    public long getSecondsSum() {
        return secondsSum;
    }

    public void setSecondsSum(long val) {
        secondsSum = val;
    }

    public boolean hasPrimaryFlag() {
        // Tests bit 1 of flags.
        return (flags & 1) != 0;
    }

    /**
     * @return {@code true} if flag 8 is set, or flag 2 is set and some seconds were used
     */
    public boolean isUsageAllowed() {
        // 0xa & ~2 leaves the mask 8. Example: flags 2 with secondsSum 0 gives false, but with
        // secondsSum 30 gives true. Flags 8 gives true whatever the seconds.
        return (flags & 0xa & ~2) != 0
                || (flags & 2) != 0 && secondsSum > 0;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PackageUsageInfo that = (PackageUsageInfo) o;

        // Flags and seconds are ignored, so two records of the same install with different usage
        // are equal.
        if (firstInstalledAt != that.firstInstalledAt) {
            return false;
        }
        return packageName.equals(that.packageName);

    }

    @Override
    public int hashCode() {
        int result = packageName.hashCode();
        // Folds the 64-bit install time into 32 bits by xoring its halves. This stays consistent
        // with equals because it uses the same two fields.
        result = 31 * result + (int) (firstInstalledAt ^ (firstInstalledAt >>> 32));
        return result;
    }

    /**
     * Used for serialization. You should not call this method directly.
     *
     * @return {@link Bundle}
     */
    public Bundle toBundle() {
        // Capacity 4 matches the four keys written below.
        Bundle out = new Bundle(4);
        out.putString("package_name", packageName);
        out.putLong("installed_at", firstInstalledAt);
        out.putInt("flags", flags);
        out.putLong("seconds_sum", secondsSum);
        return out;
    }

    public void fromPackageInfo(PackageInfo pkgInfo) {
        this.packageName = pkgInfo.packageName;
        this.firstInstalledAt = pkgInfo.firstInstallTime;
        // Only bit 4 is set, and with OR, so bits already in flags are kept and a non-system app
        // leaves flags unchanged.
        if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            this.flags |= 4;
        }
    }
}
