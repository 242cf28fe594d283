/*
 * The app's user as its backend sends it: the order-error flag with the failed order's amount and time
 * (balance, epoch ms), and when the daily bonus was last collected (epoch ms).
 */
package model

import org.json.JSONObject

data class User(
    val id: String,
    val hasOrderError: Boolean?,
    val dailyBonusTime: Long?,
    val amount: Double?,
    val balance: Long?
) {

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("hasOrderError", hasOrderError)
        .put("dailyBonusTime", dailyBonusTime)
        .put("amount", amount)
        .put("balance", balance)

    companion object {
        fun fromJson(json: JSONObject) = User(
            json.getString("id"),
            if (json.isNull("hasOrderError")) null else json.getBoolean("hasOrderError"),
            if (json.isNull("dailyBonusTime")) null else json.getLong("dailyBonusTime"),
            if (json.isNull("amount")) null else json.getDouble("amount"),
            if (json.isNull("balance")) null else json.getLong("balance")
        )
    }
}
