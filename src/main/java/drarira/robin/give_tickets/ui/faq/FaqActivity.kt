/*
 * The FAQ screen: each question with its answer, from string resources.
 */
package drarira.robin.give_tickets.ui.faq

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.all.giftplay.R

class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.faq)
        // The up arrow shows only when the intent asked for it, and onSupportNavigateUp then just
        // finishes this activity.
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_SHOW_UP, false))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val answers = resources.getStringArray(R.array.faq_answers)
        // Questions and answers pair by index, so question i gets answers[i]. faq_answers needs at
        // least as many items as faq_questions, or answers[i] throws
        // ArrayIndexOutOfBoundsException. Extra answers are never shown.
        resources.getStringArray(R.array.faq_questions).forEachIndexed { i, question ->
            list.addView(TextView(this).apply { text = question; setTypeface(typeface, android.graphics.Typeface.BOLD) })
            list.addView(TextView(this).apply { text = answers[i] })
        }
        // ScrollView takes a single child, so every row goes into one vertical LinearLayout that
        // then scrolls as a whole.
        setContentView(ScrollView(this).apply { addView(list) })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_SHOW_UP = "extra_show_up"

        fun newIntent(context: Context?, showUp: Boolean): Intent =
            Intent(context, FaqActivity::class.java).putExtra(EXTRA_SHOW_UP, showUp)
    }
}
