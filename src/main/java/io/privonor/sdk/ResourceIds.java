/*
 * Holds integer layout resource identifiers; ToastHelper inflates layoutToast and
 * layoutToastWithIcons from here.
 */
package io.privonor.sdk;

public final class ResourceIds {
    public static final int layoutBase = 2131558452;
    public static final int layoutToast = 2131558453;
    public static final int layoutToastWithIcons = 2131558454;
    public static final int layoutExtra = 2131558457;
}
