/*
 * Turns a backend response about already installed apps into stored partner app records and reward
 * levels. onResponse walks the Apps object by package name, merges each entry into any PartnerApp
 * that AppListStore already holds, and gathers that package's RewardConfigs entries. Apps and
 * rewards are written in two batch saves after the loop, while each package's highest level is
 * saved as it is reached. A parse failure is logged and skips the batch saves, though levels saved
 * for earlier packages stay.
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@link PreInstalledCampaignsHandler} class is used to handle API calls which create all
 * pre-installed campaigns.
 */
public class PreInstalledCampaignsHandler extends BackendRequest {
    public PreInstalledCampaignsHandler(ResultCallback requestCallback, Context context, Context appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public void onResponse(JSONObject response) {
        PrivonorLogger.debug(SdkUtils.getLogTag(), "JSONObject " + response);
        Set<String> privonorAppPkgNames = new HashSet<>();
        try {
            long start = System.currentTimeMillis();
            JSONObject apps = response.optJSONObject("Apps");
            JSONObject rewards = response.optJSONObject("RewardConfigs");

            // Both objects are required; if either is missing, the response is dropped and nothing
            // is written.
            if (apps == null) {
                return;
            }

            if (rewards == null) {
                return;
            }

            ArrayList<PartnerApp> items = new ArrayList<>();
            ArrayList<RewardEntry> rewardEntries = new ArrayList<>();

            //extract campaigns
            Iterator<String> itr = apps.keys();
            while (itr.hasNext()) {
                String pkgName = itr.next();
                JSONObject appJson = apps.getJSONObject(pkgName);

                // Reuses the stored record so its other fields survive the update; only packages
                // with no stored record are collected as new.
                PartnerApp pa = AppListStore.getPartnerApp(appContext, pkgName);
                if (pa == null) {
                    pa = new PartnerApp();
                    privonorAppPkgNames.add(pkgName);
                }
                pa.setPackageName(pkgName);
                pa.setAppName(appJson.getString("AppTitle"));
                pa.setInstalled(true);
                pa.setHideEngagementNotif(appJson.optBoolean("HideEngagementNotification"));
                // Unlike the opt lookups, a missing AppTitle or InstalledAt key throws and aborts
                // the whole response.
                long installedAt = SdkUtils.parseDate(appJson.getString("InstalledAt")).getTime();
                pa.setInstalledAt(installedAt);

                JSONArray rws = rewards.optJSONArray(pkgName);
                // A package with no reward array is skipped before items.add, so its PartnerApp is
                // never saved.
                if (rws == null) {
                    continue;
                }
                // -1 means no level seen yet: levels 1, 3, 2 leave 3, while an empty array leaves
                // -1 and no maximum is saved.
                int maxLevel = -1;
                for (int i = 0; i < rws.length(); i++) {
                    JSONObject rwUnlockJson = rws.optJSONObject(i);
                    RewardEntry re = new RewardEntry();
                    re.setPackageName(pkgName);
                    // Missing keys fall back to 0 or an empty string instead of failing.
                    re.setLevel(rwUnlockJson.optInt("Level"));
                    re.setSeconds(rwUnlockJson.optLong("Seconds"));
                    re.setValue(rwUnlockJson.optLong("Coins"));
                    re.setCurrency(rwUnlockJson.optString("Currency"));
                    if (re.getLevel() > maxLevel) {
                        maxLevel = re.getLevel();
                    }
                    rewardEntries.add(re);
                }

                if (maxLevel > -1) {
                    // store the highest reward level for this package
                    AppListStore.saveMaxRewardLevel(appContext, pkgName, maxLevel);
                }

                items.add(pa);
            }
            // Runs only after every package has parsed, so one bad entry keeps all apps and
            // rewards from this response from being written.
            AppListStore.savePartnerApps(appContext, items);
            // create rewards
            AppListStore.saveRewardEntries(appContext, rewardEntries);
            long end = System.currentTimeMillis();
            PrivonorLogger.debug(SdkUtils.getLogTag(), "Created " + items.size() + " previously installed campaigns with " + rewardEntries.size() + " reward levels in " + (end - start) + "ms");

        } catch (Exception e) {
            PrivonorLogger.logException(SdkUtils.getLogTag(), e);
        }
    }

    public final Context appContext;
}
