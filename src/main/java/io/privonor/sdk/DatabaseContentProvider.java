/*
 * Serves reads of the SDK's device database (AppListStore's SQLite database) to the content
 * resolver, one table per path: content://<app package>.privonor.db/<table>. Failures are kept in
 * logs, which error reports attach.
 */
package io.privonor.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DatabaseContentProvider extends ContentProvider {
    public static final List<String> logs = Collections.synchronizedList(new LinkedList<String>());

    public static Uri buildUri(Context context, String table) {
        return Uri.parse("content://" + context.getPackageName() + ".privonor.db/" + table);
    }

    static void log(String message, Exception e) {
        logs.add(System.currentTimeMillis() + " " + message + ": " + e);
        if (logs.size() > 50) {
            logs.remove(0);
        }
        PrivonorLogger.logException("DatabaseContentProvider", e);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return AppListStore.getDatabase(getContext()).query(uri.getLastPathSegment(), projection, selection,
                    selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            log("query " + uri, e);
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only; AppListStore writes the database");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only; AppListStore writes the database");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only; AppListStore writes the database");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
