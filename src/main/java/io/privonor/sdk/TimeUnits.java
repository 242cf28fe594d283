/*
 * Exposes one shared TimeUnit constant, fixed to milliseconds, for other code.
 */
package io.privonor.sdk;

import java.util.concurrent.TimeUnit;

public final class TimeUnits {
    public static final TimeUnit unit = TimeUnit.MILLISECONDS;
}
