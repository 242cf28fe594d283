/*
 * The SDK's device database (SQLite): partner apps, their reward levels, the foreground-app
 * intervals usage collection records, the installed-app snapshot, suppressed packages and partner
 * app icons. DatabaseContentProvider serves its tables (e.g. PartnerAppIcon) to readers.
 */
package io.privonor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class AppListStore {

    static SQLiteOpenHelper helper;

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), "privonor.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE PartnerApp (package_name TEXT PRIMARY KEY, install_clicked INTEGER, installed INTEGER,"
                            + " click_uuid TEXT, view_uuid TEXT, creative_set_uuid TEXT, targeting_group_uuid TEXT, click_url TEXT,"
                            + " view_url TEXT, campaign_uuid TEXT, usage INTEGER, last_reward_time INTEGER,"
                            + " post_install_reward_coins INTEGER, app_name TEXT, installed_at INTEGER, hide_engagement_notif INTEGER)");
                    db.execSQL("CREATE TABLE ActivityLog (package_name TEXT NOT NULL, activity_name TEXT, start INTEGER NOT NULL,"
                            + " stop INTEGER, is_partner_app INTEGER, is_sending INTEGER, transaction_id TEXT, updated_at INTEGER,"
                            + " PRIMARY KEY (package_name, start))");
                    db.execSQL("CREATE TABLE RewardEntry (package_name TEXT NOT NULL, level INTEGER NOT NULL, seconds INTEGER,"
                            + " value INTEGER, currency TEXT, PRIMARY KEY (package_name, level))");
                    db.execSQL("CREATE TABLE RewardLevel (package_name TEXT PRIMARY KEY, max_level INTEGER, sent_level INTEGER)");
                    db.execSQL("CREATE TABLE InstalledApp (package_name TEXT PRIMARY KEY, installed_at INTEGER, flags INTEGER, seconds_sum INTEGER)");
                    db.execSQL("CREATE TABLE SuppressedPackage (package_name TEXT PRIMARY KEY)");
                    db.execSQL("CREATE TABLE PartnerAppIcon (package_name TEXT PRIMARY KEY, image_data BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Version 1 is the only schema so far; nothing to migrate.
                }
            };
        }
        return helper.getWritableDatabase();
    }

    // ---- partner apps

    public static PartnerApp getPartnerApp(Context context, String packageName) {
        List<PartnerApp> apps = queryPartnerApps(context, "package_name = ?", new String[]{packageName});
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** Every stored partner app by package name. */
    public static Map<String, PartnerApp> getPartnerApps(Context context) {
        Map<String, PartnerApp> map = new LinkedHashMap<>();
        for (PartnerApp app : queryPartnerApps(context, null, null)) {
            map.put(app.getPackageName(), app);
        }
        return map;
    }

    /** Partner apps installed from the offerwall, whose usage rewards are still to be earned. */
    public static List<PartnerApp> getPendingApps(Context context) {
        return queryPartnerApps(context, "installed = 1", null);
    }

    public static void saveApp(Context context, PartnerApp app) {
        savePartnerApps(context, Collections.singletonList(app));
    }

    public static void savePartnerApps(Context context, Collection<PartnerApp> apps) {
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            for (PartnerApp app : apps) {
                ContentValues v = new ContentValues();
                v.put("package_name", app.packageName);
                v.put("install_clicked", app.installClicked);
                v.put("installed", app.installed);
                v.put("click_uuid", app.clickUuid);
                v.put("view_uuid", app.viewUuid);
                v.put("creative_set_uuid", app.creativeSetUuid);
                v.put("targeting_group_uuid", app.targetingGroupUuid);
                v.put("click_url", app.clickUrl);
                v.put("view_url", app.viewUrl);
                v.put("campaign_uuid", app.campaignUuid);
                v.put("usage", app.usage);
                v.put("last_reward_time", app.lastRewardTime);
                v.put("post_install_reward_coins", app.postInstallRewardCoins);
                v.put("app_name", app.appName);
                v.put("installed_at", app.installedAt);
                v.put("hide_engagement_notif", app.hideEngagementNotif);
                db.insertWithOnConflict("PartnerApp", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static List<PartnerApp> queryPartnerApps(Context context, String selection, String[] args) {
        List<PartnerApp> apps = new ArrayList<>();
        try (Cursor c = getDatabase(context).query("PartnerApp", null, selection, args, null, null, "package_name")) {
            while (c.moveToNext()) {
                PartnerApp app = new PartnerApp();
                app.packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
                app.installClicked = c.getLong(c.getColumnIndexOrThrow("install_clicked"));
                app.installed = c.getInt(c.getColumnIndexOrThrow("installed")) != 0;
                app.clickUuid = c.getString(c.getColumnIndexOrThrow("click_uuid"));
                app.viewUuid = c.getString(c.getColumnIndexOrThrow("view_uuid"));
                app.creativeSetUuid = c.getString(c.getColumnIndexOrThrow("creative_set_uuid"));
                app.targetingGroupUuid = c.getString(c.getColumnIndexOrThrow("targeting_group_uuid"));
                app.clickUrl = c.getString(c.getColumnIndexOrThrow("click_url"));
                app.viewUrl = c.getString(c.getColumnIndexOrThrow("view_url"));
                app.campaignUuid = c.getString(c.getColumnIndexOrThrow("campaign_uuid"));
                app.usage = c.getLong(c.getColumnIndexOrThrow("usage"));
                app.lastRewardTime = c.getLong(c.getColumnIndexOrThrow("last_reward_time"));
                app.postInstallRewardCoins = c.getInt(c.getColumnIndexOrThrow("post_install_reward_coins"));
                app.appName = c.getString(c.getColumnIndexOrThrow("app_name"));
                app.installedAt = c.getLong(c.getColumnIndexOrThrow("installed_at"));
                app.hideEngagementNotif = c.getInt(c.getColumnIndexOrThrow("hide_engagement_notif")) != 0;
                apps.add(app);
            }
        }
        return apps;
    }

    // ---- foreground-app intervals

    /**
     * Inserts the interval, or updates the one with the same package and start. Placeholder
     * entries without a package are not stored.
     */
    public static void saveAppActivityLogEntry(Context context, AppActivityLogEntry entry) {
        if (entry.packageName == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("package_name", entry.packageName);
        v.put("activity_name", entry.activityName);
        v.put("start", entry.start);
        v.put("stop", entry.stop);
        v.put("is_partner_app", entry.isPartnerApp);
        v.put("is_sending", entry.isSending);
        v.put("transaction_id", entry.transactionId);
        v.put("updated_at", System.currentTimeMillis());
        getDatabase(context).insertWithOnConflict("ActivityLog", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The interval that started last, or null when none is stored. */
    public static AppActivityLogEntry getLastActiveApp(Context context) {
        SortedSet<AppActivityLogEntry> last = queryLog(context, null, null, "1");
        return last.isEmpty() ? null : last.first();
    }

    public static SortedSet<AppActivityLogEntry> getAppActivityLog(Context context, String packageName) {
        return queryLog(context, "package_name = ?", new String[]{packageName}, null);
    }

    private static SortedSet<AppActivityLogEntry> queryLog(Context context, String selection, String[] args, String limit) {
        SortedSet<AppActivityLogEntry> log = new TreeSet<>();
        try (Cursor c = getDatabase(context).query("ActivityLog", null, selection, args, null, null, "start DESC", limit)) {
            while (c.moveToNext()) {
                AppActivityLogEntry entry = new AppActivityLogEntry(c.getString(c.getColumnIndexOrThrow("package_name")),
                        c.getString(c.getColumnIndexOrThrow("activity_name")),
                        c.getLong(c.getColumnIndexOrThrow("start")), c.getLong(c.getColumnIndexOrThrow("stop")));
                entry.setPartnerApp(c.getInt(c.getColumnIndexOrThrow("is_partner_app")) != 0);
                entry.setSending(c.getInt(c.getColumnIndexOrThrow("is_sending")) != 0);
                entry.setTransactionId(c.getString(c.getColumnIndexOrThrow("transaction_id")));
                entry.setUpdatedAt(c.getLong(c.getColumnIndexOrThrow("updated_at")));
                log.add(entry);
            }
        }
        return log;
    }

    // ---- rewards

    public static void saveRewardEntries(Context context, Collection<RewardEntry> entries) {
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            for (RewardEntry entry : entries) {
                ContentValues v = new ContentValues();
                v.put("package_name", entry.packageName);
                v.put("level", entry.level);
                v.put("seconds", entry.seconds);
                v.put("value", entry.value);
                v.put("currency", entry.currency);
                db.insertWithOnConflict("RewardEntry", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The package's reward levels, lowest first. */
    public static List<RewardEntry> getRewardEntries(Context context, String packageName) {
        return queryRewards(context, "package_name = ?", new String[]{packageName});
    }

    /** The highest level reached after the given seconds of use, or null below the first level. */
    public static RewardEntry getRewardForUsage(Context context, String packageName, long seconds) {
        List<RewardEntry> reached = queryRewards(context, "package_name = ? AND seconds <= ?",
                new String[]{packageName, String.valueOf(seconds)});
        return reached.isEmpty() ? null : reached.get(reached.size() - 1);
    }

    private static List<RewardEntry> queryRewards(Context context, String selection, String[] args) {
        List<RewardEntry> rewards = new ArrayList<>();
        try (Cursor c = getDatabase(context).query("RewardEntry", null, selection, args, null, null, "level")) {
            while (c.moveToNext()) {
                RewardEntry entry = new RewardEntry();
                entry.setPackageName(c.getString(c.getColumnIndexOrThrow("package_name")));
                entry.setLevel(c.getInt(c.getColumnIndexOrThrow("level")));
                entry.setSeconds(c.getLong(c.getColumnIndexOrThrow("seconds")));
                entry.setValue(c.getLong(c.getColumnIndexOrThrow("value")));
                entry.setCurrency(c.getString(c.getColumnIndexOrThrow("currency")));
                rewards.add(entry);
            }
        }
        return rewards;
    }

    public static void saveMaxRewardLevel(Context context, String packageName, int level) {
        saveLevel(context, packageName, "max_level", level);
    }

    /** Records the level the last sent usage reached, for getLastSentReward. */
    public static void saveLastSentReward(Context context, String packageName, int level) {
        saveLevel(context, packageName, "sent_level", level);
    }

    private static void saveLevel(Context context, String packageName, String column, int level) {
        SQLiteDatabase db = getDatabase(context);
        ContentValues v = new ContentValues();
        v.put(column, level);
        if (db.update("RewardLevel", v, "package_name = ?", new String[]{packageName}) == 0) {
            v.put("package_name", packageName);
            db.insert("RewardLevel", null, v);
        }
    }

    /** The reward entry at the level the last sent usage reached, or null. */
    public static RewardEntry getLastSentReward(Context context, String packageName) {
        try (Cursor c = getDatabase(context).query("RewardLevel", new String[]{"sent_level"},
                "package_name = ? AND sent_level IS NOT NULL", new String[]{packageName}, null, null, null)) {
            if (!c.moveToNext()) {
                return null;
            }
            List<RewardEntry> at = queryRewards(context, "package_name = ? AND level = ?",
                    new String[]{packageName, String.valueOf(c.getInt(0))});
            return at.isEmpty() ? null : at.get(0);
        }
    }

    // ---- device snapshot, suppression, icons

    /** Replaces the installed-app snapshot. */
    public static void storeInstalledApps(Context context, Collection<PackageUsageInfo> apps) {
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            db.delete("InstalledApp", null, null);
            for (PackageUsageInfo app : apps) {
                ContentValues v = new ContentValues();
                v.put("package_name", app.packageName);
                v.put("installed_at", app.firstInstalledAt);
                v.put("flags", app.flags);
                v.put("seconds_sum", app.secondsSum);
                db.insertWithOnConflict("InstalledApp", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces the packages whose engagement is suppressed. */
    public static void saveSuppressedPackages(Context context, Set<String> packages) {
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            db.delete("SuppressedPackage", null, null);
            for (String packageName : packages) {
                ContentValues v = new ContentValues();
                v.put("package_name", packageName);
                db.insertWithOnConflict("SuppressedPackage", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void saveIcons(Context context, Map<String, byte[]> icons) {
        SQLiteDatabase db = getDatabase(context);
        for (Map.Entry<String, byte[]> icon : icons.entrySet()) {
            ContentValues v = new ContentValues();
            v.put("package_name", icon.getKey());
            v.put("image_data", icon.getValue());
            db.insertWithOnConflict("PartnerAppIcon", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
