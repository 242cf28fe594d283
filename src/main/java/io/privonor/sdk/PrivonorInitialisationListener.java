/*
 * Host callback for the end of SDK initialisation: finished, or the error that stopped it.
 */
package io.privonor.sdk;

public interface PrivonorInitialisationListener {
    void onInitialisationFinished();

    void onInitialisationError(Exception exception);
}
