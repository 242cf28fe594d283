/*
 * The referral program's FAQ entries. Each id is the entry's string-array resource (question, answer), as
 * FaqDetailsActivity reads it.
 */
package types

import com.all.giftplay.R

enum class FaqType(val id: Int) {
    REFERRAL_PROGRAM(R.array.faq_referral_program),
    AFFILIATE_PROGRAM(R.array.faq_affiliate_program),
    FULL_STORY(R.array.faq_full_story)
}
