/*
 * One FAQ entry: its question as the title (unless a title is given) and its answer. An entry's id, as
 * FaqType and FaqQuestion give it, is its string-array resource: question, then answer.
 */
package drarira.robin.give_tickets.ui.faq.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class FaqDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (question, answer) = resources.getStringArray(intent.getIntExtra(EXTRA_ID, 0))
        title = intent.getStringExtra(EXTRA_TITLE) ?: question
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_SHOW_UP, false))
        setContentView(TextView(this).apply { text = answer })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_ID = "extra_id"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SHOW_UP = "extra_show_up"

        /** The one intent factory: Kotlin calls it launch, Java Companion.newIntent. */
        @JvmName("newIntent")
        fun launch(context: Context?, id: Int, title: String?, showUp: Boolean): Intent =
            Intent(context, FaqDetailsActivity::class.java).putExtra(EXTRA_ID, id).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SHOW_UP, showUp)
    }
}
