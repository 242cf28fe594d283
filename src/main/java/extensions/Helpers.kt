/*
 * Helpers of the referral screen: number display, showing a view, a toast, and sharing a referral code
 * through the system's share chooser.
 */
package extensions

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.all.giftplay.R
import com.kaopiz.kprogresshud.KProgressHUD
import java.text.NumberFormat

fun Long.format(): String = NumberFormat.getIntegerInstance().format(this)

fun setVisible(view: View, visible: Boolean) {
    view.isVisible = visible
}

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** Shows the spinner while the invitation is prepared, then offers it to the share chooser. */
fun share(fragment: Fragment, code: String, spinner: KProgressHUD) {
    spinner.show()
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.share_referral_code_text, code))
    spinner.dismiss()
    fragment.startActivity(Intent.createChooser(send, fragment.getString(R.string.share_referral_code)))
}
