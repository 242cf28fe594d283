/*
 * Builds WalletViewModel with the app's one UserRepository.
 */
package sr

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import drarira.robin.give_tickets.data.UserRepository
import javax.inject.Inject

class WalletViewModelFactory @Inject constructor(private val repository: UserRepository) : ViewModelProvider.Factory {

    /**
     * The cast is unchecked: create returns a WalletViewModel whatever modelClass asks for.
     * Requesting any other class fails with ClassCastException where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = WalletViewModel(repository) as T
}
