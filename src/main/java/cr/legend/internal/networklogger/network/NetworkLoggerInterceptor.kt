/*
 * Acts as an OkHttp interceptor that lets each call proceed, then turns the request and response
 * bodies into text and passes them, with the request and response, to NetworkLogHandler's shared
 * list. The response body is fully buffered and read only through clones, so the returned response
 * still has its whole body for the caller.
 */
package cr.legend.internal.networklogger.network

import cr.legend.internal.networklogger.model.NetworkLogModel
import cr.legend.internal.networklogger.utils.NetworkLogHandler
import java.nio.charset.StandardCharsets
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import okio.GzipSource

class NetworkLoggerInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // A response with no body is returned without being logged.
        val responseBody = response.body ?: return response

        val headers = response.headers
        val source = responseBody.source()
        source.request(Long.MAX_VALUE) // Buffer the entire body.
        var buffer = source.buffer

        if (HEADERS_GZIP.equals(headers[HEADERS_KEY_CONTENT_ENCODING], ignoreCase = true)) {
            // Decompresses a clone so the buffered compressed bytes stay intact for the caller;
            // only the local buffer is replaced with the unzipped copy.
            GzipSource(buffer.clone()).use { gzippedResponseBody ->
                buffer = Buffer()
                buffer.writeAll(gzippedResponseBody)
            }
        }

        val contentType = responseBody.contentType()
        // The charset comes from the Content-Type header and falls back to UTF-8 when there is no
        // header or it has no charset parameter.
        val charset = contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
        val responseBodyText = buffer.clone().readString(charset)
        val requestBody = request.body
        val requestCopy = Buffer()
        // With no request body nothing is written, so the request text ends up as an empty string.
        requestBody?.writeTo(requestCopy)

        val requestCharset = requestBody?.contentType()?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
        val requestBodyText = requestCopy.clone().readString(requestCharset)
        val networkLog = NetworkLogModel(request, response, requestBodyText, responseBodyText)
        NetworkLogHandler.addReport(networkLog)

        return response
    }

    companion object {
        private const val HEADERS_GZIP = "gzip"
        private const val HEADERS_KEY_CONTENT_ENCODING = "Content-Encoding"
    }
}
