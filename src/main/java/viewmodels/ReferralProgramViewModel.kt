/*
 * The referral screen's view model: getInfo() loads the player's referral info from the backend into
 * state (Loading, then Success or Error); coinsEarnedList holds the earnings examples the screen picks from.
 */
package viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import drarira.robin.give_tickets.data.BackendClient
import drarira.robin.give_tickets.model.network.PlayerModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import models.CoinsEarned
import models.UiState
import java.io.IOException

class ReferralProgramViewModel(private val client: BackendClient) : ViewModel() {

    private val mutableState = MutableStateFlow<UiState<PlayerModel>>(UiState.Loading)

    val state: StateFlow<UiState<PlayerModel>> = mutableState

    val coinsEarnedList = listOf(
        CoinsEarned("Alex Plays", 12500),
        CoinsEarned("Mia Streams", 8300),
        CoinsEarned("Gamer Joe", 21000)
    )

    fun getInfo() {
        mutableState.value = UiState.Loading
        viewModelScope.launch {
            mutableState.value = try {
                UiState.Success(withContext(Dispatchers.IO) { client.getReferral() })
            } catch (e: IOException) {
                UiState.Error(e.message)
            }
        }
    }
}
