/*
 * Declares an empty final class with no fields or methods.
 */
package io.privonor.sdk;

public final class ReservedMarkerTwo {
}
