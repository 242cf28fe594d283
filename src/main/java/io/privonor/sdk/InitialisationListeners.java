/*
 * Tracks initialisation listeners, each with a flag recording whether it has already been
 * notified.
 */
package io.privonor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InitialisationListeners {
    public final ConcurrentMap<PrivonorInitialisationListener, Boolean> listeners = new ConcurrentHashMap<>();

    /**
     * Only listeners flagged FALSE are called; the flag is set to true before the call, so each
     * listener receives at most one error, even if its callback throws.
     */
    public void notifyInitialisationError(Exception exception) {
        for (Map.Entry<PrivonorInitialisationListener, Boolean> entry : this.listeners.entrySet()) {
            if (this.listeners.replace(entry.getKey(), Boolean.FALSE, Boolean.TRUE)) {
                PrivonorInitialisationListener listener = entry.getKey();

                listener.onInitialisationError(exception);
            }
        }
    }
}
