/*
 * Holds one style resource identifier constant named themeStyle.
 */
package io.privonor.sdk;

public final class StyleIds {
    public static final int themeStyle = 2131820545;
}
