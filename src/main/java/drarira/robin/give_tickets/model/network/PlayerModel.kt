/*
 * The player's referral info as the backend sends it: the referral code, how many players came through it
 * (transitions) and the coins it earned (balance).
 */
package drarira.robin.give_tickets.model.network

import org.json.JSONObject

data class PlayerModel(val code: String, val transitions: Long, val balance: Long) {

    companion object {
        fun fromJson(json: JSONObject) =
            PlayerModel(json.getString("code"), json.getLong("transitions"), json.getLong("balance"))
    }
}
