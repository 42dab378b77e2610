package cr.legend.internal.networklogger.model

import okhttp3.Request
import okhttp3.Response

/**
 * simple dto, that stores network log data
 */
data class NetworkLogModel(val request: Request,
                           val response: Response,
                           val requestBody: String?,
                           val responseBody: String?)
