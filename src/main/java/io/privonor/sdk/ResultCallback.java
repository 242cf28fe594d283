/*
 * Callback of an asynchronous SDK call: onResult tells success and carries the result or the
 * error; onSuccess and onError are the typed forms of the same call.
 */
package io.privonor.sdk;

public interface ResultCallback<T> {

    void onResult(boolean success, Object result);

    default void onSuccess(T result) {
        onResult(true, result);
    }

    default void onError(Exception error) {
        onResult(false, error);
    }
}
