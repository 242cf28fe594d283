/*
 * One HTTP request: method, URL, headers, query parameters and an optional JSON body, which may
 * be sent gzip-compressed. getUrl is the address without the query; buildUrl appends the query.
 */
package io.privonor.sdk;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    public final String method;
    public final String url;
    public final Map<String, String> headers;
    public final Map<String, String> queryParams;
    public final String body;
    public boolean gzipped;
    public boolean cached = true;

    public HttpRequest(String method, String url, Map<String, String> headers, Map<String, String> queryParams) {
        this(method, url, headers, queryParams, null);
    }

    public HttpRequest(String method, String url, Map<String, String> headers, Map<String, String> queryParams, String body) {
        this.method = method;
        this.url = url;
        this.headers = headers != null ? headers : new HashMap<>();
        this.queryParams = queryParams != null ? queryParams : new HashMap<>();
        this.body = body;
    }

    public void gzip() {
        gzipped = true;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getUrl() {
        return url;
    }

    public String buildUrl() {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
