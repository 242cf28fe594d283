/*
 * The app's client for its own backend: the user, collecting the bonus, the player's referral info. The base
 * URL and the user id are settings (preferences file "settings"), with defaults from resources.
 */
package drarira.robin.give_tickets.data

import android.content.Context
import com.all.giftplay.R
import drarira.robin.give_tickets.model.network.PlayerModel
import model.User
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject

class BackendClient @Inject constructor(private val context: Context) {

    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private val userPath: String
        get() = "users/" + (settings.getString("user_id", null) ?: context.getString(R.string.default_user_id))

    fun getUser(): User = User.fromJson(call("GET", userPath))

    fun collectBonus(): User = User.fromJson(call("POST", "$userPath/collect"))

    fun getReferral(): PlayerModel = PlayerModel.fromJson(call("GET", "$userPath/referral"))

    private fun call(method: String, path: String): JSONObject {
        val base = settings.getString("backend_url", null) ?: context.getString(R.string.backend_url)
        val connection = URL(base.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().readText())
        } finally {
            connection.disconnect()
        }
    }
}
