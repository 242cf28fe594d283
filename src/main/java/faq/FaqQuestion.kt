/*
 * FAQ questions the inventory dialog links to. Each id is the entry's string-array resource (question,
 * answer), as FaqDetailsActivity reads it.
 */
package faq

import com.all.giftplay.R

enum class FaqQuestion(val id: Int) {
    INVALID_TRADE_LINK(R.array.faq_invalid_trade_link),
    ERROR_GETTING_REWARD(R.array.faq_error_getting_reward)
}
