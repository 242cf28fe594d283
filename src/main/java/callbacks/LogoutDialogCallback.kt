/*
 * Told when the user confirms a dialog.
 */
package callbacks

fun interface LogoutDialogCallback {
    fun onConfirm()
}
