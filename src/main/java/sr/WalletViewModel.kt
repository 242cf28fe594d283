/*
 * The wallet screen's view model: the user state from UserRepository, and keeping the user on the device.
 */
package sr

import androidx.lifecycle.ViewModel
import common.Resource
import drarira.robin.give_tickets.data.UserRepository
import kotlinx.coroutines.flow.Flow
import model.User

class WalletViewModel(private val repository: UserRepository) : ViewModel() {

    fun userState(): Flow<Resource<User>> = repository.userState()

    fun setUser(user: User?) = repository.saveUser(user)
}
