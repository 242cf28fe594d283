/*
 * The wallet's formatters: money amounts, order times and dates by pattern. A null value shows as a dash.
 */
package fn

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CurrencyFormatter {
    fun format(amount: Double?): String =
        amount?.let { NumberFormat.getCurrencyInstance(Locale.US).format(it) } ?: "-"
}

object TimeFormatter {
    fun format(time: Long?): String = time?.let { DateFormatter.format(it, "dd.MM.yyyy HH:mm") } ?: "-"
}

object DateFormatter {
    fun format(time: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date(time))
}
