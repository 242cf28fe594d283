/*
 * Formats remaining milliseconds as the countdown label HH:mm:ss.
 */
package utils

import java.util.Locale
import java.util.concurrent.TimeUnit

fun Long.format(): String {
    val seconds = TimeUnit.MILLISECONDS.toSeconds(this)
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}
