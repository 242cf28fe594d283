/*
 * The one source of the app's user. userState() emits Loading, then the loaded user or an error, then the
 * outcome of every later collectBonus(). saveUser keeps the user on the device without emitting.
 */
package drarira.robin.give_tickets.data

import android.content.Context
import common.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import model.User
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UserRepository @Inject constructor(private val client: BackendClient, context: Context) {

    private val prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    private val updates = MutableSharedFlow<Resource<User>>(extraBufferCapacity = 1)

    fun userState(): Flow<Resource<User>> = flow {
        emit(Resource.Loading)
        emit(request(client::getUser))
        emitAll(updates)
    }

    suspend fun collectBonus() {
        updates.emit(request(client::collectBonus))
    }

    fun saveUser(user: User?) {
        prefs.edit().putString("user", user?.toJson()?.toString()).apply()
    }

    private suspend fun request(call: () -> User): Resource<User> = withContext(Dispatchers.IO) {
        try {
            Resource.Success(call())
        } catch (e: IOException) {
            Resource.Error(e.message)
        }
    }
}
