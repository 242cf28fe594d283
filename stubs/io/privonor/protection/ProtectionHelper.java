/*
 * Stand-in for the maker's protection library (io.privonor.protection), which can't be had here.
 * It keeps, per process, the two facts the SDK hands it: whether protection was initialised and
 * whether the user accepted the terms.
 */
package io.privonor.protection;

import android.content.Context;

public final class ProtectionHelper {

    public static volatile boolean initialized;
    public static volatile boolean tosAccepted;

    public static void initialize(Context context, boolean fromSdkInit) {
        initialized = true;
    }

    public static void setTosAccepted(Context context, boolean accepted) {
        tosAccepted = accepted;
    }
}
