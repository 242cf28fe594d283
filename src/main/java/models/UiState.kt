/*
 * The state of a screen's loaded value: Loading, then Success with the data, or Error.
 */
package models

sealed class UiState<out T> {

    class Success<out T>(val data: T) : UiState<T>()

    object Loading : UiState<Nothing>()

    class Error(val message: String?) : UiState<Nothing>()
}
