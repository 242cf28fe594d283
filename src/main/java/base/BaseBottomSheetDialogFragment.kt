/*
 * The base of the app's bottom-sheet dialogs: the sheet behind the content takes getBackgroundColor(),
 * transparent unless a dialog overrides it, so the dialog's own window background shows.
 */
package base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    open fun getBackgroundColor(): Int = Color.TRANSPARENT

    open fun clearViewCache() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.parent as View).setBackgroundColor(getBackgroundColor())
    }
}
