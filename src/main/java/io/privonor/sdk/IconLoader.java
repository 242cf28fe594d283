/*
 * Turns app icons into bitmaps and stores downloaded partner icons. getIconForPackage prefers the
 * installed package's icon and falls back to an image blob stored for the package through
 * DatabaseContentProvider. drawableToBitmap gives the bitmap form used on both paths and by other
 * helpers. getAndSaveIcons downloads logos on a background task and saves them through
 * AppListStore.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class IconLoader {

    /**
     * Returns null when the package is not installed and no decodable blob is stored for it.
     */
    public static Bitmap getIconForPackage(Context context, String packageName) {
        Bitmap bitmap = null;
        try {
            return drawableToBitmap(
                    context.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Nimbly", "getIconForPackage: Could not retrieve icon from installed package", e);
        }

        // fall back to the icon stored in the database
        byte[] data = null;

        Cursor c = null;
        try {
            // Only the first matching row is read; the cursor is closed in finally on every path.
            if (packageName != null) {
                c = context.getContentResolver().query(DatabaseContentProvider.buildUri(context, "PartnerAppIcon"),
                        new String[] { "image_data" },
                        "package_name = ?",
                        new String[] { packageName },
                        null);

                if (c != null && c.moveToNext()) {
                    data = c.getBlob(0);
                }
            }
        } catch (Exception e) {
            PrivonorLogger.logException("Quokka",e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (data != null) {
            try {
                // decodeByteArray returns null for data it cannot decode, so a bad blob yields
                // null rather than an exception.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                Log.w("Nimbly", "getImage: Could not decode bitmap from byte array", e);
            }
        }
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned directly, not copied, so it is shared with the
        // drawable.
        if (drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1, as a plain color does, and are drawn into
        // a 1 by 1 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static void getAndSaveIcons(final Context context, final Map<String, String> packageNameToLogoUrlMapping) {
        new NamedAsyncTask<Void>("get-and-save-icons") {
            @Override
            public Void runTask(final Context context) {
                Map<String, byte[]> iconMap = new HashMap<>();
                try {
                    for (final String key : packageNameToLogoUrlMapping.keySet()) {
                        String logoUrl = packageNameToLogoUrlMapping.get(key);
                        // Null or blank URLs are skipped, so those packages get no entry in
                        // iconMap.
                        if (logoUrl == null || logoUrl.trim().isEmpty()) {
                            continue;
                        }
                        BackendApi.getInstance(context).downloadIcon(context, logoUrl, new IconDownloadCallback(this, context, iconMap, key));
                    }

                    // saveIcons receives whatever the callbacks have put into iconMap by the time
                    // the loop finishes.
                    AppListStore.saveIcons(context, iconMap);

                } catch (Exception e) {
                    Log.w("Quokka",e);
                }
                return null;
            }
        }.execute(context);
    }

}
