/*
 * One earnings example for the referral screen: a blogger and the coins they earned.
 */
package models

data class CoinsEarned(val blogger: String, val balance: Long)
