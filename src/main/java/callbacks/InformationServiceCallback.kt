/*
 * Told when the user confirms the service information, with the state of its checkbox.
 */
package callbacks

fun interface InformationServiceCallback {
    fun onConfirm(checked: Boolean)
}
