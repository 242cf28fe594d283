/*
 * The background executors TaskExecutor keeps, one thread pool each.
 */
package io.privonor.sdk;

public enum ExecutorType {
    NETWORK
}
