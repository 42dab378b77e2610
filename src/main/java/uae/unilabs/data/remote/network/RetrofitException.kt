/*
 * Wraps any failure of a Retrofit call in one RuntimeException that carries a category, the HTTP
 * status code and the parsed API error body, and keeps the original throwable as its cause.
 * Instances are created through the three companion functions, which fix the category; only
 * getServerError stores a status code and a model. The predicates read those fields, so
 * session-expired and user-not-found can be true only for SERVER errors.
 */
package uae.unilabs.data.remote.network

import uae.unilabs.data.model.network.ApiErrorModel

class RetrofitException(
    private val statusCode: Int?,
    private val apiError: ApiErrorModel?,
    private val type: RetrofitErrorType,
    throwable: Throwable
) : RuntimeException(throwable) {

    enum class RetrofitErrorType {
        /** No network connection was available for the request  */
        NETWORK,

        /** A valid HTTP response with a non-2xx status code was received from the server  */
        SERVER,

        /** An internal error occurred while attempting to execute a request  */
        UNEXPECTED
    }

    /**
     * True only for a SERVER error with status 401; a 403, or any NETWORK or UNEXPECTED error,
     * gives false.
     */
    val isSessionExpiredError: Boolean
        get() = isServerError && statusCode != null && statusCode == HTTP_STATUS_CODE_UNAUTHORIZED

    val isNetworkError: Boolean
        get() = type == RetrofitErrorType.NETWORK

    val isServerError: Boolean
        get() = type == RetrofitErrorType.SERVER

    /**
     * Tests the code field of the parsed body, not the HTTP status: a SERVER error whose body has
     * code 8 matches whatever its status, and a null body gives false.
     */
    val isUserNotFoundError: Boolean
        get() = isServerError && apiError != null && apiError.code == API_ERROR_CODE_USER_NOT_FOUND

    /**
     * Null when the body could not be parsed, and always null for NETWORK and UNEXPECTED errors.
     */
    val serverErrorMessage: String?
        get() = apiError?.message

    /**
     * Function forms of the properties above, which callers use as well.
     */
    @JvmName("isSessionExpiredErrorFunction")
    fun isSessionExpiredError() = isSessionExpiredError

    @JvmName("isNetworkErrorFunction")
    fun isNetworkError() = isNetworkError

    @JvmName("isServerErrorFunction")
    fun isServerError() = isServerError

    @JvmName("isUserNotFoundErrorFunction")
    fun isUserNotFoundError() = isUserNotFoundError

    @JvmName("getServerErrorMessageFunction")
    fun getServerErrorMessage() = serverErrorMessage

    companion object {
        private const val HTTP_STATUS_CODE_UNAUTHORIZED = 401
        private const val HTTP_STATUS_CODE_FORBIDDEN = 403

        private const val API_ERROR_CODE_USER_NOT_FOUND = 8

        /**
         * A NETWORK error keeps no status or body, so isNetworkError is its only true predicate
         * and serverErrorMessage is null.
         */
        fun getNetworkError(throwable: Throwable): RetrofitException {
            return RetrofitException(null, null, RetrofitErrorType.NETWORK, throwable)
        }

        /**
         * statusCode is null only when the HttpException carried no response.
         */
        fun getServerError(statusCode: Int?, apiError: ApiErrorModel?, throwable: Throwable): RetrofitException {
            return RetrofitException(statusCode, apiError, RetrofitErrorType.SERVER, throwable)
        }

        /**
         * Used for anything that is neither an HttpException nor a NetworkError.
         */
        fun getGenericError(throwable: Throwable): RetrofitException {
            return RetrofitException(null, null, RetrofitErrorType.UNEXPECTED, throwable)
        }
    }

}
