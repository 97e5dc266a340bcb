/*
 * Runs the SDK's HTTP requests through HttpClient objects built by the object factory. init must
 * come first: it stores the factory, which createHttpClient needs for its !!, and takes from
 * Config the executor used by the listener path. The two suspend calls reject the main thread, run
 * the request synchronously on the caller's thread and copy the outcome into a NetworkResponseV2.
 * asyncPostRequest runs the same request on an AsyncTask and hands the NetworkResponse to the
 * listener on the main thread. Every path builds its client in createHttpClient, which adds common
 * headers and passes the request settings through an initialization bundle.
 */
package com.valdano.intent.sdk.network

import android.os.AsyncTask
import android.os.Looper
import androidx.annotation.WorkerThread
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.utils.Config
import java.util.concurrent.Executor

/**
 * APIManager has the responsibility to execute http requests for the SDK.
 */
internal class APIManager : ObjectFactoryInitializationStrategy, APIManagerContract {
    /**
     * Null until init runs.
     */
    private var objectFactory: ObjectFactory? = null
    /**
     * Executor taken from Config; asyncRequest schedules its AsyncTask on it.
     */
    private var executor: Executor? = null

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        this.objectFactory = objectFactory
        val config = objectFactory.get(Config::class.java)
        executor = config.executor
    }

    override fun isCachingAllowed(): Boolean {
        return true
    }

    /**
     * Make a post request to api with headers and body and get the response async
     *
     * @param endPoint            endpoint url of the api
     * @param headers             headers of the api
     * @param body                body of the api
     * @param listener            callback listener for the http response
     * @param useCache            is caching allowed for this request
     */
    override fun asyncPostRequest(
        endPoint: String,
        headers: Map<String, String>,
        body: String,
        listener: INetworkResponseListener,
        useCache: Boolean
    ) {
        // Forwards with isPost true and returns at once; the listener is called later.
        asyncRequest(
            endPoint,
            true,
            useCache,
            headers,
            body,
            listener
        )
    }

    /**
     * isDefaultCache is fixed to false, and a non-null body is still passed to the client even for
     * a GET.
     */
    @WorkerThread
    override suspend fun makeGetRequest(
        endPoint: String,
        headers: Map<String, String>,
        body: String?,
        useCache: Boolean,
    ): NetworkResponseV2? {
        // Main-thread callers get a plain Exception before any client is built, so coroutines must
        // call this from a background dispatcher.
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            throw (Exception("don't make network call on main thread"))
        }
        val httpClient: HttpClient = createHttpClient(
            endPoint,
            false,
            useCache,
            false,
            headers,
            body,
            objectFactory
        )
        SdkLogger.d(TAG, "making GET req: $endPoint")
        val networkResponse: NetworkResponse = httpClient.makeRequest()
        // Built from the fields of the NetworkResponse, so this path never yields null despite the
        // nullable return type.
        return NetworkResponseV2(
            networkResponse.isSuccess,
            networkResponse.statusCode,
            networkResponse.response
        )
    }

    /**
     * Takes body before headers, unlike asyncPostRequest; otherwise it mirrors makeGetRequest with
     * isPost true.
     */
    @WorkerThread
    override suspend fun makePostRequest(
        endPoint: String,
        body: String,
        headers: Map<String, String>,
        useCache: Boolean
    ): NetworkResponseV2? {
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            throw (Exception("don't make network call on main thread"))
        }
        val httpClient: HttpClient =
            createHttpClient(endPoint, true, useCache, false, headers, body, objectFactory)
        SdkLogger.d(TAG, "making POST req: $endPoint")
        val networkResponse: NetworkResponse =
            httpClient.makeRequest()
        return NetworkResponseV2(
            networkResponse.isSuccess,
            networkResponse.statusCode,
            networkResponse.response
        )
    }

    /**
     * Send asynchronous http request to server and get the response on UI thread
     *
     * @see INetworkResponseListener
     */
    private fun asyncRequest(
        endPoint: String,
        isPost: Boolean,
        useCache: Boolean,
        additionalHeadersV1: Map<String, String>, body: String,
        listener: INetworkResponseListener
    ) {
        // Client creation and the request both run in doInBackground on executor, so header and
        // bundle assembly also stay off the calling thread.
        object : AsyncTask<Void?, Void?, NetworkResponse>() {
            override fun doInBackground(vararg params: Void?): NetworkResponse {
                val httpClient = createHttpClient(
                    endPoint,
                    isPost,
                    useCache,
                    false,
                    additionalHeadersV1,
                    body,
                    objectFactory
                )
                return httpClient.makeRequest()
            }

            /**
             * AsyncTask runs this on the main thread, so the listener is notified there.
             */
            override fun onPostExecute(networkResponse: NetworkResponse) {
                networkResponse.announceResult(listener)
            }
        }.executeOnExecutor(executor)
    }


    /**
     * Every caller in this class passes false for isDefaultCache, which is stored under
     * defaultCache.
     */
    private fun createHttpClient(
        url: String,
        isPost: Boolean,
        useCache: Boolean,
        isDefaultCache: Boolean,
        additionalHeaders: Map<String, String>,
        body: String?,
        objectFactory: ObjectFactory?
    ): HttpClient {
        // The copy leaves the caller's map unchanged when common headers are added next.
        val headers = additionalHeaders.toMutableMap()
        NetworkUtils.addCommonHeaders(objectFactory, headers)
        // Fills the factory's bundle under the fixed keys url, isPost, useCache, defaultCache,
        // headers and body, and the HttpClient is created from that bundle; the !! throws if init
        // never ran.
        val initializationBundle = objectFactory!!
            .get(ObjectFactory.InitializationBundle::class.java)
        initializationBundle["url"] = url
        initializationBundle["isPost"] = isPost
        initializationBundle["useCache"] = useCache
        initializationBundle["defaultCache"] = isDefaultCache
        initializationBundle["headers"] = headers
        initializationBundle["body"] = body
        return objectFactory.get(HttpClient::class.java, initializationBundle)
    }

    companion object {
        private const val TAG = "APIManager"
    }
}
