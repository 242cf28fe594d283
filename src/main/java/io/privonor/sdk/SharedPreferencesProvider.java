/*
 * The SDK's key-value store over one SharedPreferences file. Single values are read with the
 * typed getters; readValues takes a snapshot of several declared keys at once. PrefEditor
 * collects changes without a Context and writes them with save (synchronous) or apply. A PrefLock
 * is a named lock kept in the same file with an expiry time.
 */
package io.privonor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every method reaches the same preferences file through prefs(context). Readers, editors and
 * locks therefore share one store, and none of them keeps a copy of it.
 */
public final class SharedPreferencesProvider {

    /**
     * These are sentinels that PrefEditor.edit compares by identity. Both are private Object
     * instances, so no value a caller puts can equal them. putString also records REMOVE for a
     * null string.
     */
    private static final Object REMOVE = new Object();
    private static final Object INCREMENT = new Object();

    public static SharedPreferences prefs(Context context) {
        // Going through getApplicationContext gives the same store whichever Activity or Service
        // passes its context.
        return context.getApplicationContext().getSharedPreferences("io.privonor.sdk", Context.MODE_PRIVATE);
    }

    public static PrefReader readValues(Context context, PrefSpec... specs) {
        // getAll is read once, so every spec is checked against one snapshot rather than against
        // separate reads that a write could fall between.
        Map<String, ?> all = prefs(context).getAll();
        Map<String, Object> values = new HashMap<>();
        for (PrefSpec spec : specs) {
            Object value = all.get(spec.key);
            // A key that is missing, or stored with a type other than the declared one, is left
            // out. PrefReader then returns the caller's default for it instead of failing on a
            // cast. For example, a spec ("count", "int") with a stored String "5" is skipped, and
            // getInt("count", 0) returns 0.
            if (spec.matches(value)) {
                values.put(spec.key, value);
            }
        }
        return new PrefReader(values);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return prefs(context).getFloat(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static HashMap<String, String> getAll(Context context) {
        HashMap<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            // String.valueOf turns every stored type into text; for example, a stored boolean true
            // becomes "true".
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }

    /**
     * Returns the lock, or null while another holder's lock under this name has not expired.
     */
    public static synchronized PrefLock acquireLock(Context context, String name, long timeoutMs) {
        // A stored expiry later than now means another holder still owns the name. A missing key
        // reads as 0, so it is always free. With a stored value of 1,000,000, a call at now =
        // 999,000 returns null, while a call at now = 1,000,001 takes the lock over.
        long now = System.currentTimeMillis();
        if (prefs(context).getLong(name, 0L) > now) {
            return null;
        }
        // The lock keeps its own expiry. release compares against it, so a holder whose lock ran
        // out and was taken by someone else does not delete the newer entry.
        PrefLock lock = new PrefLock(name, now + timeoutMs);
        // commit writes synchronously, so the expiry is stored before the lock is returned. The
        // method is static synchronized, which locks SharedPreferencesProvider.class, the same
        // monitor release uses. Within the process, the check and the write are therefore not
        // interleaved with another acquire or release.
        prefs(context).edit().putLong(name, lock.expiresAt).commit();
        return lock;
    }

    public static final class PrefSpec {
        public final String key;
        public final String type;

        public PrefSpec(String key, String type) {
            this.key = key;
            this.type = type;
        }

        /**
         * Any type name other than "string" or "boolean", such as "int", "long" or "float",
         * accepts any Number. PrefReader's numeric getters then convert with intValue or
         * longValue. For example, a stored long 5,000,000,000 read with getInt is narrowed to an
         * int.
         */
        boolean matches(Object value) {
            if ("string".equals(type)) {
                return value instanceof String;
            }
            return "boolean".equals(type) ? value instanceof Boolean : value instanceof Number;
        }
    }

    /**
     * This is a read-only view over the values readValues admitted; it holds no Context and does
     * not see later writes.
     */
    public static final class PrefReader {
        private final Map<String, Object> values;

        PrefReader(Map<String, Object> values) {
            this.values = values;
        }

        public String getString(String key, String defaultValue) {
            Object value = values.get(key);
            // The cast holds only because readValues admitted the value under a "string" spec.
            // Calling getString for a key declared with another type throws ClassCastException.
            return value != null ? (String) value : defaultValue;
        }

        public int getInt(String key, int defaultValue) {
            Object value = values.get(key);
            // Reading through Number lets a key stored as a long or float be read as an int; a
            // float such as 2.9 becomes 2.
            return value != null ? ((Number) value).intValue() : defaultValue;
        }

        public long getLong(String key, long defaultValue) {
            Object value = values.get(key);
            return value != null ? ((Number) value).longValue() : defaultValue;
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Object value = values.get(key);
            return value != null ? (Boolean) value : defaultValue;
        }
    }

    public static final class PrefEditor {
        /**
         * LinkedHashMap keeps each key at the position of its first put, and a later put replaces
         * that key's change. Only the last change per key is written, in first-touched order.
         */
        private final Map<String, Object> changes = new LinkedHashMap<>();

        public PrefEditor putString(String key, String value) {
            // A null string is recorded as a removal, so putting null deletes the key instead of
            // storing null.
            changes.put(key, value != null ? value : REMOVE);
            return this;
        }

        public PrefEditor putInt(String key, int value) {
            changes.put(key, value);
            return this;
        }

        public PrefEditor putLong(String key, long value) {
            changes.put(key, value);
            return this;
        }

        public PrefEditor putFloat(String key, float value) {
            changes.put(key, value);
            return this;
        }

        public PrefEditor putDouble(String key, double value) {
            // The value is stored as a float because SharedPreferences has no double type.
            // Precision beyond a float is lost; for example, 0.1 is stored as about 0.100000001.
            return putFloat(key, (float) value);
        }

        public PrefEditor putBoolean(String key, boolean value) {
            changes.put(key, value);
            return this;
        }

        public PrefEditor increment(String key) {
            // The increment is resolved only when edit runs, counting from whatever is stored at
            // save or apply time, and a missing key becomes 1. Because the map keeps one change
            // per key, two increment calls on the same key add only 1.
            changes.put(key, INCREMENT);
            return this;
        }

        public PrefEditor remove(String key) {
            changes.put(key, REMOVE);
            return this;
        }

        public void save(Context context) {
            // commit blocks until the file is written, while apply below returns at once and
            // writes in the background.
            edit(context).commit();
        }

        public void apply(Context context) {
            edit(context).apply();
        }

        private SharedPreferences.Editor edit(Context context) {
            SharedPreferences prefs = prefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                String key = change.getKey();
                Object value = change.getValue();
                if (value == REMOVE) {
                    editor.remove(key);
                } else if (value == INCREMENT) {
                    // The count is read from the stored file, not from the pending editor. getInt
                    // throws ClassCastException if the key holds a non-int value.
                    editor.putInt(key, prefs.getInt(key, 0) + 1);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else {
                    // Only putBoolean is left to produce a value that reaches this branch, so the
                    // cast holds for every change recorded through this editor.
                    editor.putBoolean(key, (Boolean) value);
                }
            }
            return editor;
        }
    }

    public static final class PrefLock {
        public final String name;
        public final long expiresAt;

        PrefLock(String name, long expiresAt) {
            this.name = name;
            this.expiresAt = expiresAt;
        }

        public void release(Context context) {
            synchronized (SharedPreferencesProvider.class) {
                // The entry is removed only while it still holds this lock's expiry. If the lock
                // ran out and another caller stored a new expiry, release leaves that entry in
                // place.
                if (prefs(context).getLong(name, 0L) == expiresAt) {
                    prefs(context).edit().remove(name).commit();
                }
            }
        }
    }
}
