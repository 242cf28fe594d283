/*
 * The home screen's view model: the user state from UserRepository, and saving the user back.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import common.Resource
import drarira.robin.give_tickets.data.UserRepository
import kotlinx.coroutines.flow.Flow
import model.User

class HomeViewModel(private val repository: UserRepository) : ViewModel() {

    fun userState(): Flow<Resource<User>> = repository.userState()

    fun saveUser(user: User?) = repository.saveUser(user)
}
