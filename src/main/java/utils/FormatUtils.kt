/*
 * Number display for Java callers: the same digit grouping as extensions.format, e.g. 12,500.
 */
package utils

import extensions.format

object FormatUtils {
    @JvmStatic
    fun formatNumber(number: Int): String = number.toLong().format()
}
