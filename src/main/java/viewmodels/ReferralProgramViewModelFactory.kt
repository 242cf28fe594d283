/*
 * Builds ReferralProgramViewModel with the app's backend client.
 */
package viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import drarira.robin.give_tickets.data.BackendClient
import javax.inject.Inject

class ReferralProgramViewModelFactory @Inject constructor(private val client: BackendClient) : ViewModelProvider.Factory {

    /**
     * The cast is unchecked: a ReferralProgramViewModel comes back for any modelClass requested.
     * Any other type fails with ClassCastException where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ReferralProgramViewModel(client) as T
}
