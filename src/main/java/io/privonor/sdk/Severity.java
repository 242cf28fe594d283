/*
 * Severity of an error report, sent with it to the remote log client.
 */
package io.privonor.sdk;

public enum Severity {
    ERROR,
    FATAL
}
