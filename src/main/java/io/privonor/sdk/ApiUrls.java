/*
 * Prefixes a path with the fixed production host and formats it only when path parameters are
 * given, so without them a path containing % passes unchanged.
 */
package io.privonor.sdk;

public final class ApiUrls {
    public static String buildUrl(String url, Object... pathParams) {
        return "https://prod.nimbly.example" + (pathParams.length > 0 ? String.format(url, pathParams) : url);
    }
}
