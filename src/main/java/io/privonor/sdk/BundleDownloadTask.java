/*
 * Runs one offerwall bundle download (and its unzip) on the network executor.
 */
package io.privonor.sdk;

import android.content.Context;

public final class BundleDownloadTask implements Runnable {
    public final HttpRequest request;
    public final String directory;
    public final String fileName;
    public final ProgressListener progressListener;
    public final Context context;
    public final String bundleId;
    public final int bundleVersion;

    public BundleDownloadTask(HttpRequest request, String directory, String fileName, ProgressListener progressListener,
                              Context context, String bundleId, int bundleVersion) {
        this.request = request;
        this.directory = directory;
        this.fileName = fileName;
        this.progressListener = progressListener;
        this.context = context;
        this.bundleId = bundleId;
        this.bundleVersion = bundleVersion;
    }

    @Override
    public void run() {
        BackendApi.runBundleDownload(request, directory, fileName, progressListener, context, bundleId, bundleVersion);
    }
}
