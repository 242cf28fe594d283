/*
 * Records one usage interval of a package as start and stop epoch milliseconds, with sending and
 * partner flags. isValidInterval filters out intervals that can't be real usage,
 * extendIfOverlapping joins back-to-back intervals of one package, and toBundle copies the fields
 * into a Bundle. equals and hashCode use only package name and start, so entries that differ only
 * in stop or flags collapse in hash-based collections.
 */
package io.privonor.sdk;

import android.os.Bundle;

/**
 * The type App activity log entry.
 */
public class AppActivityLogEntry extends BasePrivonorModel implements Comparable {

    public String packageName;
    public String activityName;
    public long start;
    public long stop;
    public boolean isPartnerApp;
    public boolean isSending;
    public String transactionId;
    public long updatedAt;

    /**
     * Instantiates a new App activity log entry.
     *
     * @param packageName the package name
     * @param start       the start
     * @param stop        the stop
     */
    public AppActivityLogEntry(String packageName, long start, long stop) {
        this.packageName = packageName;
        this.start = start;
        this.stop = stop;
    }

    /**
     * Instantiates a new App activity log entry.
     *
     * @param packageName    the package name
     * @param activityName   the activity name
     * @param start          the start
     * @param stop           the stop
     */
    public AppActivityLogEntry(String packageName, String activityName, long start, long stop) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.start = start;
        this.stop = stop;
    }

    /**
     * Instantiates a new App activity log entry.
     */
    public AppActivityLogEntry() {

    }

    /**
     * Gets activity name.
     *
     * @return the activity name
     */
    public String getActivityName() {
        return activityName;
    }

    /**
     * Sets start.
     *
     * @param start the start
     */
    public void setStart(long start) {
        this.start = start;
    }

    /**
     * Sets package name.
     *
     * @param packageName the package name
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Gets package name.
     *
     * @return the package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Gets duration.
     *
     * @return the duration
     */
    public long getDuration() {
        // Negative when stop precedes start; no check is made here.
        return stop - start;
    }

    public void setStop(long stop) {
        this.stop = stop;
    }

    public void setTransactionId(String tx) {
        transactionId = tx;
    }

    public void setPartnerApp(boolean partner) {
        this.isPartnerApp = partner;
    }

    public void setSending(boolean sending) {
        isSending = sending;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Gets start.
     *
     * @return the start
     */
    public long getStart() {
        return start;
    }

    /**
     * Gets stop.
     *
     * @return the stop
     */
    public long getStop() {
        return stop;
    }

    /**
     * Is partner app boolean.
     *
     * @return the boolean
     */
    public boolean isPartnerApp() {
        return isPartnerApp;
    }

    /**
     * Is valid interval boolean.
     *
     * @return the boolean
     */
    public boolean isValidInterval() {
        // Precondition: packageName is non-null, since isEmpty is called on it directly.
        if (packageName.isEmpty()) {
            PrivonorLogger.warn("Privonor", "isValidInterval: Filtered Interval without package name - " + toString());

            return false;
        }

        // Intervals shorter than one second count as empty.
        boolean sameStopAndStart = Math.abs(stop - this.start) < 1000;

        // Math.abs makes this also catch reversed intervals under a second, such as start 5000 and
        // stop 4500, which are logged as empty rather than invalid. Start 5000 and stop 5800 is
        // filtered here too.
        if (sameStopAndStart) {
            PrivonorLogger.warn("Privonor", "isValidInterval: Filtered Empty Interval - " + toString());

            return false;
        }

        // Intervals reaching into the future are dropped without a log.
        if (this.start > System.currentTimeMillis()) {
            return false;
        }

        if (stop > System.currentTimeMillis()) {
            return false;
        }

        // Catches non-positive starts, and stops at least a second before start.
        if (this.start <= 0 || this.start >= stop) {
            PrivonorLogger.warn("Privonor", "isValidInterval: Filtered Invalid Interval - " + toString());

            return false;
        }

        return true;
    }

    /**
     * Extend this interval with the data from the given interval if both overlap.
     *
     * @param other the other interval
     * @return true if extended
     */
    public boolean extendIfOverlapping(AppActivityLogEntry other) {
        // Merges when the package names match and this stop falls in the same whole second as the
        // other's start. Example: stop 12999 and other start 12400 both give second 12, so stop
        // becomes other.stop. Stop 12999 and other start 13000 give seconds 12 and 13, so nothing
        // changes. Only stop is updated; start and flags stay.
        if (other == null) {
            return false;
        }

        if (!packageName.equals(other.packageName)) {
            return false;
        }
        // "overlap" is defined as this stop and the other start falling into the same second.
        if ((stop / 1000) != (other.start / 1000)) {
            // not the same seconds
            return false;
        }

        stop = other.stop;

        return true;
    }

    @Override
    public String toString() {
        try {
            return "AppActivityLogEntry{" +
                    "packageName='" + packageName + '\'' +
                    ", activityName=" + activityName +
                    ", start=" + SdkUtils.formatDate(start) +
                    ", stop=" + SdkUtils.formatDate(stop) +
                    ", isPartnerApp=" + isPartnerApp +
                    ", isSending=" + isSending +
                    '}';
        } catch (Exception e) {
            // Falls back to raw milliseconds if timestamp formatting throws.
            PrivonorLogger.warnWithThrowable("Privonor", "Exception in AppActivityLogEntry#toString", e);

            return "AppActivityLogEntry{" +
                    "packageName='" + packageName + '\'' +
                    ", activityName=" + activityName +
                    ", start=" + start +
                    ", stop=" + stop +
                    ", isPartnerApp=" + isPartnerApp +
                    ", isSending=" + isSending +
                    '}';
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass instance is never equal.
        if (o == null || AppActivityLogEntry.class != o.getClass()) {
            return false;
        }

        AppActivityLogEntry that = (AppActivityLogEntry) o;

        // stop and flags are ignored, which matches hashCode.
        if (start != that.start) {
            return false;
        }
        return SdkUtils.equalsNullSafe(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        // Folds the 64-bit start into 32 bits the same way Long.hashCode does.
        result = 31 * result + (int) (start ^ (start >>> 32));

        return result;
    }

    public Bundle toBundle() {
        // Seven keys are written; activityName is not included.
        Bundle bundle = new Bundle(7);
        bundle.putString("package_name", packageName);
        bundle.putLong("start", start);
        bundle.putLong("stop", stop);
        bundle.putBoolean("is_partner_app", isPartnerApp);
        bundle.putBoolean("is_sending", isSending);
        bundle.putString("transaction_id", transactionId);
        bundle.putLong("updated_at", updatedAt);

        return bundle;
    }

    @Override
    public int compareTo(Object o) {

        // A non-entry argument makes the cast throw ClassCastException, and null returns 1.
        // Ordering uses start only, so entries of different packages with the same start compare
        // as 0 while equals calls them different.
        AppActivityLogEntry other = (AppActivityLogEntry) o;
        if (other == null) {
            return 1;
        }
        return SdkUtils.compareLongs(this.start, other.start);

    }
}
