/*
 * Sends JSON requests over OkHttp, either blocking and returning a NetworkResponseV2 or enqueued
 * with results delivered to an INetworkResponseListener on the main thread. Both paths turn the
 * caller's header map into Headers, build a Request, and run it on a newly built client that has
 * timeouts and certificate pinning. A POST body is rewritten by decodeRequest before it is sent.
 * init must run first for the debug traffic interceptor to be attached, because that needs the
 * stored ObjectFactory's application context.
 */
package com.valdano.intent.sdk.network

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Base64
import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.utils.SdkLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

const val TAG = "OkHttpAPIManager"

internal class OkHttpAPIManager : ObjectFactoryInitializationStrategy, APIManagerContract {

    /**
     * Set by init; while it is null, clients are built without the Chucker interceptor.
     */
    var objectFactory: ObjectFactory? = null

    override fun init(
        objectFactory: ObjectFactory?,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean {
        // Always false for this manager, whatever useCache value callers pass.
        return false
    }

    override fun asyncPostRequest(
        endPoint: String,
        headers: Map<String, String>,
        body: String,
        listener: INetworkResponseListener,
        useCache: Boolean
    ) {
        asyncRequest(endPoint, headers, body, listener, useCache, true)
    }

    fun asyncGetRequest(
        endPoint: String,
        headers: Map<String, String>,
        body: String?,
        listener: INetworkResponseListener,
        useCache: Boolean
    ) {
        // The body is passed along, but createRequest ignores it for a GET.
        asyncRequest(endPoint, headers, body, listener, useCache, false)
    }

    override suspend fun makeGetRequest(
        endPoint: String,
        headers: Map<String, String>,
        body: String?,
        useCache: Boolean
    ): NetworkResponseV2? = makeRequest(endPoint, headers, body, useCache, false)

    override suspend fun makePostRequest(
        endPoint: String,
        body: String,
        headers: Map<String, String>,
        useCache: Boolean
    ): NetworkResponseV2? = makeRequest(endPoint, headers, body, useCache, true)

    // Blocks the calling thread until the request completes; a transport error gives code -1.
    private fun makeRequest(
        endPoint: String,
        headers: Map<String, String>,
        requestBody: String?,
        useCache: Boolean,
        isPost: Boolean
    ): NetworkResponseV2 = try {
        // Only IOException is mapped to code -1; exceptions thrown while building a POST body,
        // such as a JSONException from malformed JSON, reach the caller.
        val request = createRequest(requestBody, endPoint, getHeaders(headers), useCache = useCache, isPost = isPost)
        createOkHttpClient().newCall(request).execute().use {
            // use closes the response once the body is read; a missing body becomes an empty
            // string.
            NetworkResponseV2(it.isSuccessful, it.code(), it.body()?.string().orEmpty())
        }
    } catch (e: IOException) {
        NetworkResponseV2(false, -1, e.message.orEmpty())
    }

    private fun asyncRequest(
        endPoint: String,
        headers: Map<String, String>,
        requestBody: String?,
        listener: INetworkResponseListener,
        useCache: Boolean,
        isPost: Boolean
    ) {
        // Each call builds its own client, so requests share no client instance.
        val okHttpClient = createOkHttpClient()
        val request = createRequest(requestBody, endPoint, getHeaders(headers), useCache = useCache, isPost = isPost)
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // The body is read here on OkHttp's callback thread before switching to the
                    // main thread; the unsuccessful branch never reads it.
                    val finalResponse = response.body()?.string()
                    // The listener runs on the main dispatcher, and only after it returns is the
                    // response closed on the IO dispatcher.
                    MainScope().launch {
                        listener.onSuccess(finalResponse)
                        withContext(Dispatchers.IO) { response.close() }
                    }
                } else {
                    MainScope().launch {
                        listener.onFailure(response.code(), response.message())
                        withContext(Dispatchers.IO) { response.close() }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Transport errors such as timeouts or pinning failures reach the listener with
                // code -1.
                SdkLogger.d(TAG, "onFailure " + e.localizedMessage)
                MainScope().launch { listener.onFailure(-1, e.message.orEmpty()) }
            }
        })
    }

    private fun createRequest(
        body: String?,
        endPoint: String,
        finalHeaders: Headers,
        json: String = "application/json; charset=utf-8",
        useCache: Boolean,
        isPost: Boolean
    ): Request {
        val builder: Request.Builder = Request.Builder()
        builder.url(endPoint)
        builder.headers(finalHeaders)
        // Without caching, the request carries a Cache-Control no-cache directive.
        if (!useCache) builder.cacheControl(CacheControl.Builder().noCache().build())
        // A POST carries the JSON body; a GET has none.
        if (isPost) builder.post(RequestBody.create(MediaType.parse(json), decodeRequest(body))) else builder.get()
        return builder.build()
    }

    private fun createOkHttpClient(enableSSLPinning: Boolean = true): OkHttpClient {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        // Connect and read each time out after 15 seconds; a timeout surfaces as an IOException
        // and so as code -1.
        builder.connectTimeout(15000, TimeUnit.MILLISECONDS)
        builder.readTimeout(15000, TimeUnit.MILLISECONDS)
        getChuckerInterceptor()?.apply { builder.addInterceptor(this) }
        if (enableSSLPinning){
            // No caller passes false, so every client built here pins the host named in
            // getCertificatePinner to the four SHA-256 pins listed there.
            builder.certificatePinner(getCertificatePinner())
        }
        return builder.build()
    }

    private fun getChuckerInterceptor(): ChuckerInterceptor? {
        val context: Context = objectFactory?.applicationContext ?: return null
        // Non-debuggable apps get null, so the interceptor is only attached in debuggable builds.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return null
        val build = ChuckerInterceptor.Builder(context)
        // The interceptor reads full response bodies even when the app does not consume them.
        build.alwaysReadResponseBody(true)
        return build.build()
    }

    private fun getCertificatePinner(): CertificatePinner {
        val phonePeHostName = "valdano.com"

        val builder = CertificatePinner.Builder()
        builder.add(phonePeHostName, "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=")
        builder.add(phonePeHostName, "sha256/9Bwm9kIBsrAcvjMPTDjBzKtSD8OnnsGZPwlTJDMKteA=")
        builder.add(phonePeHostName, "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=")
        builder.add(phonePeHostName, "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")

        return builder.build()
    }

    // Adds a decoded copy of the Base64 "request" field to the body
    private fun decodeRequest(body: String?): String {
        val requestKey = "request"
        val decodedRequestKey = "xSPNVdecodedRequest"
        // For example, if "request" holds the Base64 text of {"a":1}, the returned string keeps
        // "request" and adds the second key mapped to the object {"a":1}. A body without "request"
        // comes back re-serialized but otherwise unchanged.
        val currRequestJSON = JSONObject(body)
        if (currRequestJSON.has(requestKey)) {
            val currRequest: String = currRequestJSON.getString(requestKey)
            // Invalid Base64 throws IllegalArgumentException, and decoded text that is not a JSON
            // object throws JSONException; neither is caught here.
            val bs = Base64.decode(currRequest, Base64.DEFAULT)
            val decodeRequest = String(bs, Charsets.UTF_8)
            currRequestJSON.put(decodedRequestKey, JSONObject(decodeRequest))
        }
        return currRequestJSON.toString()
    }

    private fun getHeaders(headers: Map<String, String>): Headers {
        val headerBuilder = Headers.Builder()
        val headersKeys = headers.keys
        for (key in headersKeys) {
            // Map keys are unique, so each name is added once, and headers[key] is non-null
            // because key comes from the map's own key set.
            headerBuilder.add(key, headers[key])
        }
        return headerBuilder.build()
    }
}
