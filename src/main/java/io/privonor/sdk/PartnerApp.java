/*
 * Holds the state of one partner app as public fields with matching getters and setters: package
 * name, click and view identifiers and URLs, campaign and targeting identifiers, usage, reward
 * timing, coin amount and install flags. toBundle copies every field into an Android Bundle under
 * snake_case keys. equals and hashCode define identity from only packageName, installClicked,
 * installed, usage, lastRewardTime, clickUuid and viewUuid. Two records that differ only in
 * campaign, URLs, coins, name or installedAt therefore compare equal and hash alike.
 */
package io.privonor.sdk;

import android.os.Bundle;

public final class PartnerApp extends BasePrivonorModel {

    public String packageName;
    public long installClicked;
    public boolean installed;
    public String clickUuid;
    public String viewUuid;
    public String creativeSetUuid;
    public String targetingGroupUuid;
    public String clickUrl;
    public String viewUrl;
    public String campaignUuid;
    public long usage;
    public long lastRewardTime;
    public int postInstallRewardCoins;
    public String appName;
    public long installedAt;
    public boolean hideEngagementNotif;

    public void setUsage(long usage) {
        this.usage = usage;
    }

    public long getUsage() {
        return usage;
    }

    public boolean isHideEngagementNotif() {
        return hideEngagementNotif;
    }

    public void setHideEngagementNotif(boolean hideEngagementNotif) {
        this.hideEngagementNotif = hideEngagementNotif;
    }

    public long getLastRewardTime() {
        return lastRewardTime;
    }

    public void setLastRewardTime(long lastRewardTime) {
        this.lastRewardTime = lastRewardTime;
    }

    public void setClickUuid(String clickUuid) {
        this.clickUuid = clickUuid;
    }

    public void setCreativeSetUuid(String creativeSetUuid) {
        this.creativeSetUuid = creativeSetUuid;
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }

    public void setTargetingGroupUuid(String targetingGroupUuid) {
        this.targetingGroupUuid = targetingGroupUuid;
    }

    public void setCampaignUuid(String campaignUuid) {
        this.campaignUuid = campaignUuid;
    }

    public void setViewUuid(String viewUuid) {
        this.viewUuid = viewUuid;
    }

    public void setPostInstallRewardCoins(int postInstallRewardCoins) {
        this.postInstallRewardCoins = postInstallRewardCoins;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns appName, because there is no separate name field; setAppName is the matching setter.
     */
    public String getName() {
        return appName;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getClickUuid() {
        return clickUuid;
    }

    public String getViewUuid() {
        return viewUuid;
    }

    public String getCreativeSetUuid() {
        return creativeSetUuid;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public String getCampaignUuid() {
        return campaignUuid;
    }

    public int getPostInstallRewardCoins() {
        return postInstallRewardCoins;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public String getTargetingGroupUuid() {
        return targetingGroupUuid;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setInstallClicked(long installClicked) {
        this.installClicked = installClicked;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public Bundle toBundle() {
        // The initial capacity of 16 matches the sixteen put calls below, one per field, so the
        // map never has to grow while it is filled.
        Bundle result = new Bundle(16);

        // Null strings are stored as they are, so reading a key back gives null both for a null
        // field and for a key that was never written.
        result.putString("package_name", packageName);
        result.putLong("install_clicked", installClicked);
        result.putBoolean("installed", installed);
        result.putString("click_uuid", clickUuid);
        result.putString("view_uuid", viewUuid);
        result.putString("creative_set_uuid", creativeSetUuid);
        result.putString("targeting_group_uuid", targetingGroupUuid);
        result.putString("click_url", clickUrl);
        result.putString("view_url", viewUrl);
        result.putString("campaign_uuid", campaignUuid);
        result.putLong("usage", usage);
        result.putLong("last_reward_time", lastRewardTime);
        result.putString("app_name", appName);
        result.putLong("installed_at", installedAt);
        result.putInt("post_install_reward_coins", postInstallRewardCoins);
        result.putBoolean("hide_engagement_notif", hideEngagementNotif);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the class is final, the getClass check accepts exactly PartnerApp instances;
        // null gives false.
        if (o == null || getClass() != o.getClass()) return false;

        PartnerApp partnerApp = (PartnerApp) o;

        // The primitive comparisons run first, so cheap mismatches return before any string is
        // compared.
        if (installClicked != partnerApp.installClicked) return false;
        if (installed != partnerApp.installed) return false;
        if (usage != partnerApp.usage) return false;
        if (lastRewardTime != partnerApp.lastRewardTime) return false;
        // packageName is dereferenced directly, so this instance must have a non-null packageName;
        // the two uuids go through SdkUtils.equalsNullSafe instead.
        if (!packageName.equals(partnerApp.packageName)) return false;
        if (!SdkUtils.equalsNullSafe(clickUuid, partnerApp.clickUuid)) return false;
        return SdkUtils.equalsNullSafe(viewUuid, partnerApp.viewUuid);
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields that equals compares, using the usual multiplier of 31, so
        // equal objects get equal hashes; as in equals, packageName must be non-null.
        int result = packageName.hashCode();
        // Folds a long into an int by XOR-ing its high and low halves: installClicked = 4294967297
        // (1L << 32 | 1) has high half 1 and low half 1, so the XOR leaves only bit 32 set and the
        // int cast gives 0.
        result = 31 * result + (int) (installClicked ^ (installClicked >>> 32));
        result = 31 * result + (installed ? 1 : 0);
        // A null uuid contributes 0 instead of being dereferenced.
        result = 31 * result + (clickUuid != null ? clickUuid.hashCode() : 0);
        result = 31 * result + (viewUuid != null ? viewUuid.hashCode() : 0);
        result = 31 * result + (int) (usage ^ (usage >>> 32));
        result = 31 * result + (int) (lastRewardTime ^ (lastRewardTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The text lists thirteen fields; appName, installedAt and hideEngagementNotif are not
        // printed.
        return "PartnerApp{" +
                "packageName='" + packageName + '\'' +
                ", installClicked=" + installClicked +
                ", installed=" + installed +
                ", clickUUID='" + clickUuid + '\'' +
                ", viewUUID='" + viewUuid + '\'' +
                ", creativeSetUUID='" + creativeSetUuid + '\'' +
                ", targetingGroupUUID='" + targetingGroupUuid + '\'' +
                ", clickURL='" + clickUrl + '\'' +
                ", viewURL='" + viewUrl + '\'' +
                ", campaignUUID='" + campaignUuid + '\'' +
                ", usage=" + usage +
                ", lastRewardTime=" + lastRewardTime +
                ", postInstallRewardCoins=" + postInstallRewardCoins +
                '}';
    }
}
