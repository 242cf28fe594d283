/*
 * One reward level of a partner app: after Seconds of use the user earns Value coins of Currency.
 * Stored in AppListStore; two entries are equal when package, level, seconds and value match.
 */
package io.privonor.sdk;

import java.util.Objects;

public final class RewardEntry extends BasePrivonorModel {
    public String packageName;
    public int level;
    public long seconds;
    public long value;
    public String currency;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RewardEntry)) {
            return false;
        }
        RewardEntry other = (RewardEntry) o;
        return level == other.level && seconds == other.seconds && value == other.value
                && Objects.equals(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, level, seconds, value);
    }
}
