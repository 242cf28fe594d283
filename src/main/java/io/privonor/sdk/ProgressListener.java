/*
 * Told of a download's progress: bytes received so far and the total (-1 when unknown).
 */
package io.privonor.sdk;

public interface ProgressListener {
    void onProgress(int bytesReceived, int totalBytes);
}
