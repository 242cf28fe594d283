/*
 * Small view helpers shared by the screens.
 */
package extensions

import android.widget.TextView

fun TextView.bindText(text: String?) {
    this.text = text
}
