package com.valdano.intent.sdk.network

import androidx.annotation.WorkerThread
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.core.logger.SdkLogger
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * One request over [HttpURLConnection], set up from the initialization bundle built by
 * [APIManager]: url, isPost, useCache, defaultCache, headers and body.
 */
internal class HttpClient : ObjectFactoryInitializationStrategy {

    private var url: String? = null
    private var isPost: Boolean = false
    private var useCache: Boolean = false
    private var defaultCache: Boolean = false
    private var headers: Map<String, String> = emptyMap()
    private var body: String? = null

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        url = initializationBundle?.get<String?>("url", null)
        isPost = initializationBundle?.get("isPost", false) ?: false
        useCache = initializationBundle?.get("useCache", false) ?: false
        defaultCache = initializationBundle?.get("defaultCache", false) ?: false
        headers = initializationBundle?.get<Map<String, String>?>("headers", null) ?: emptyMap()
        body = initializationBundle?.get<String?>("body", null)
    }

    /**
     * Each client carries the settings of one request, so none is kept for reuse.
     */
    override fun isCachingAllowed(): Boolean {
        return false
    }

    /**
     * Blocks until the response is read. A status outside 2xx gives a failed response with the
     * error body; a request that gets no response gives status -1 and the failure message.
     */
    @WorkerThread
    fun makeRequest(): NetworkResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = if (isPost) "POST" else "GET"
            connection.defaultUseCaches = defaultCache
            connection.useCaches = useCache
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }
            val requestBody = body
            if (isPost && requestBody != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(requestBody.toByteArray(Charsets.UTF_8)) }
            }

            val statusCode = connection.responseCode
            val isSuccess = statusCode in 200..299
            val stream = if (isSuccess) connection.inputStream else connection.errorStream
            NetworkResponse(isSuccess, statusCode, readStream(stream))
        } catch (exception: IOException) {
            SdkLogger.e(TAG, "request failed: ${exception.message}", exception)
            NetworkResponse(false, -1, exception.message.orEmpty())
        } finally {
            connection?.disconnect()
        }
    }

    private fun readStream(stream: InputStream?): String {
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    companion object {
        private const val TAG = "HttpClient"
    }
}
