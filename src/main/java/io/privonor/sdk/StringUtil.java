/*
 * String checks used when building requests: blank values and package-name syntax.
 */
package io.privonor.sdk;

import java.util.regex.Pattern;

public final class StringUtil {

    /**
     * A package name is one or more dot-separated segments, each an ASCII letter followed by
     * letters, digits or underscores. com.example.app matches; com..app, 1com.app and com.app. do
     * not.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*");

    public static boolean anyBlank(String... values) {
        for (String value : values) {
            // String.trim strips only characters up to U+0020, so a value made of non-breaking
            // spaces does not count as blank.
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidPackageName(String packageName) {
        // matches() requires the whole string to fit the pattern, not just a prefix.
        return packageName != null && PACKAGE_NAME.matcher(packageName).matches();
    }
}
