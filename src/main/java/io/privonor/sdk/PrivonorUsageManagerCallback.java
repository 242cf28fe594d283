/*
 * Outcome of a usage-access request: granted and saved, or the error (e.g. "timed out").
 */
package io.privonor.sdk;

public interface PrivonorUsageManagerCallback {
    void onUsagePermissionAccepted();

    void onUsagePermissionError(PrivonorException error);
}
