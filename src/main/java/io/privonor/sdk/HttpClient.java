/*
 * The SDK's HTTP client over HttpURLConnection. executeSync returns the reply as an HttpResult,
 * executeAsync delivers it to a ResultCallback on the NETWORK executor, and execute writes a
 * successful reply into a file, reporting progress. Transport failures become results with
 * status 0 and the exception as the error's cause.
 */
package io.privonor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class HttpClient {

    /**
     * Receives the result of an asynchronous call, or the exception that stopped it.
     */
    public interface ResultCallback {
        void onResult(HttpResult result);

        void onError(Exception e);
    }

    public static HttpResult executeSync(HttpRequest request) {
        return run(request, null, null);
    }

    public static void executeAsync(final HttpRequest request, final ResultCallback callback) {
        TaskExecutor.getInstance().submit(ExecutorType.NETWORK, () -> {
            HttpResult result;
            try {
                result = executeSync(request);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onResult(result);
        });
    }

    public static HttpResult execute(HttpRequest request, String directory, String fileName, ProgressListener listener) {
        return run(request, new File(directory, fileName), listener);
    }

    private static HttpResult run(HttpRequest request, File target, ProgressListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(request.cached);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.body != null) {
                byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
                if (request.gzipped) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(body);
                    }
                    body = zipped.toByteArray();
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            if (ok && target != null) {
                copy(in, new FileOutputStream(target), connection.getContentLength(), listener);
                return new HttpResult(code, null, null);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, bytes, -1, null);
            }
            String text = in != null ? bytes.toString("UTF-8") : null;
            return ok ? new HttpResult(code, text, null)
                    : new HttpResult(code, null, new HttpError(text != null && !text.isEmpty() ? text : "HTTP " + code, code));
        } catch (IOException e) {
            return new HttpResult(0, null, new HttpError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, int total, ProgressListener listener) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int done = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                done += read;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
        }
    }
}
