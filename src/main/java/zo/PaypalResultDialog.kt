/*
 * Tells the user how a PayPal purchase ended.
 */
package zo

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.all.giftplay.R
import qn.PaypalRedirectResult

class PaypalResultDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The result is read from the arguments bundle, which the fragment manager restores when
        // the fragment is recreated. The dialog can therefore be rebuilt without show being called
        // again. Without arguments, requireArguments throws.
        val result = requireArguments().getSerializable(ARG_RESULT) as PaypalRedirectResult
        // Any value other than SUCCESS, which here means DECLINE, shows the declined text. The OK
        // button's null listener just dismisses the dialog.
        return AlertDialog.Builder(requireContext())
            .setMessage(if (result == PaypalRedirectResult.SUCCESS) R.string.paypal_success else R.string.paypal_declined)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_RESULT = "arg_result"

        /**
         * Building the fragment with arguments rather than constructor parameters keeps the result
         * across recreation.
         */
        fun show(fragmentManager: FragmentManager, result: PaypalRedirectResult) {
            // The enum is Serializable, so bundleOf stores it with putSerializable. The tag lets
            // findFragmentByTag locate the dialog.
            PaypalResultDialog().apply { arguments = bundleOf(ARG_RESULT to result) }
                .show(fragmentManager, "PaypalResultDialog")
        }
    }
}
