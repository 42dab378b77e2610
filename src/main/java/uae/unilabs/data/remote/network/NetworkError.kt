package uae.unilabs.data.remote.network

/**
 * No network available
 */
class NetworkError : Throwable()
