/*
 * Wraps a loaded value with an optional error; getServerErrorMessage reads text only from a
 * RetrofitException.
 */
package uae.unilabs.data.local.rx

import uae.unilabs.data.remote.network.RetrofitException

data class RxPersistentEvent<out T>(val content: T?, val throwable: Throwable? = null) {
    fun isError() = throwable != null
    fun getServerErrorMessage(): String? = (throwable as? RetrofitException)?.getServerErrorMessage()
    fun hasContent() = content != null
}
