/*
 * Stand-in for the protection library's failure type (io.privonor.protection), which can't be had
 * here; the SDK maps it to "An internal service error occurred.".
 */
package io.privonor.protection;

public class ProtectionException extends RuntimeException {

    public ProtectionException(String message) {
        super(message);
    }
}
