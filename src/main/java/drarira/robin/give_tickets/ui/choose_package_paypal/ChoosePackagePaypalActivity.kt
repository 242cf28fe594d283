/*
 * Shows the PayPal packages. Choosing one pays for it through PayPal, then the activity finishes RESULT_OK
 * with the PaypalRedirectResult under "arg_redirect_result".
 */
package drarira.robin.give_tickets.ui.choose_package_paypal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.all.giftplay.R
import paypal.PaypalCheckout
import qn.PaypalRedirectResult

class ChoosePackagePaypalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.paypal_packages)
        // Package names come from the paypal_packages array. The list shows them, and a tap hands
        // the name at the tapped position to checkout.
        val packages = resources.getStringArray(R.array.paypal_packages)
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, packages)
            setOnItemClickListener { _, _, position, _ -> checkout(packages[position]) }
        })
        // If the intent already names a package, checkout runs at once and the activity finishes
        // without the list being used. A null extra skips this step and leaves the list showing.
        intent.getStringExtra(EXTRA_PACKAGE)?.let(::checkout)
    }

    /**
     * The result is RESULT_OK either way. The PaypalRedirectResult stored under
     * arg_redirect_result, SUCCESS or DECLINE, tells whether pay returned true. pay is called on
     * the main thread, and finish then closes the activity.
     */
    private fun checkout(packageName: String) {
        val paid = PaypalCheckout.get().pay(packageName)
        val result = if (paid) PaypalRedirectResult.SUCCESS else PaypalRedirectResult.DECLINE
        setResult(Activity.RESULT_OK, Intent().putExtra("arg_redirect_result", result))
        finish()
    }

    companion object {
        private const val EXTRA_PACKAGE = "extra_package"

        /**
         * Both arguments may be null. A null packageName stores a null extra, which getStringExtra
         * reads back as null, so the package list is shown.
         */
        fun newIntent(context: Context?, packageName: String?): Intent =
            Intent(context, ChoosePackagePaypalActivity::class.java).putExtra(EXTRA_PACKAGE, packageName)
    }
}
