/*
 * A screen that can show or hide a progress indicator on request.
 */
package listeners

interface LoadingProvider {
    fun setLoading(loading: Boolean, title: String)
}
