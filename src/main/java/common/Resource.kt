/*
 * The state of a loaded value: Loading, then Success with the (nullable) data, or Error.
 */
package common

sealed class Resource<out T> {

    class Success<out T>(val data: T?) : Resource<T>()

    object Loading : Resource<Nothing>()

    class Error(val message: String?) : Resource<Nothing>()
}
