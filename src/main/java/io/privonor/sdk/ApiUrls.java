/*
 * Prefixes a path with the fixed production host and formats it only when path parameters are
 * given, so without them a path containing % passes unchanged.
 */
package io.privonor.sdk;

public final class ApiUrls {
    // The system property privonor.backend, when set, replaces both fixed hosts (this one and
    // BackendApi's), for example with a local stand-in server.
    public static String base(String host) {
        return System.getProperty("privonor.backend", host);
    }

    public static String buildUrl(String url, Object... pathParams) {
        return base("https://prod.nimbly.example") + (pathParams.length > 0 ? String.format(url, pathParams) : url);
    }
}
