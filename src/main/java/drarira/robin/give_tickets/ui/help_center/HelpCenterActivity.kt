/*
 * The help center: the app's support text.
 */
package drarira.robin.give_tickets.ui.help_center

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.all.giftplay.R

class HelpCenterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.help_center)
        // The whole screen is one TextView built in code, with no layout resource.
        setContentView(TextView(this).apply { setText(R.string.help_center_text) })
    }

    companion object {
        /**
         * This only builds the intent. The caller starts it, as TabMainActivity.openSupport does
         * with startActivity.
         */
        fun launch(context: Context?): Intent = Intent(context, HelpCenterActivity::class.java)
    }
}
