package com.valdano.intent.sdk.network

import androidx.annotation.WorkerThread

/**
 * Two calling styles. asyncPostRequest reports through a listener. The suspend methods return the
 * result directly, and APIManager makes them throw on the main thread. APIManager never returns
 * null from them, but the nullable return type lets other implementations do so.
 */
internal interface APIManagerContract {

    /**
     * Make a post request to api with headers and body and get the response async
     *
     * @param endPoint            endpoint url of the api
     * @param headers             headers of the api
     * @param body                body of the api
     * @param listener            callback listener for the http response
     * @param useCache            is caching allowed for this request
     */
    fun asyncPostRequest(
        endPoint: String,
        headers: Map<String, String>,
        body: String,
        listener: INetworkResponseListener,
        useCache: Boolean
    )

    /**
     * Make a GET request to the specified destination.
     *
     * @param endPoint : Endpoint of the URL.
     * @param headers : Additional headers required to fulfill the request.
     * @param body : (Optional) Body of the request, if any.
     * @param useCache : (Optional) Defines whether the request is cacheable or not. It defaults to
     * false.
     */
    @WorkerThread
    suspend fun makeGetRequest(
        endPoint: String,
        headers: Map<String, String> = mutableMapOf(),
        body: String? = null,
        useCache: Boolean = false
    ): NetworkResponseV2?

    /**
     * Make a POST request to the specified destination.
     *
     * @param endPoint : Endpoint of the URL.
     * @param body : Body of the request, if any.
     * @param headers : Additional headers required to fulfill the request.
     * @param useCache : (Optional) Defines whether the request is cacheable or not. It defaults to
     * false.
     */
    @WorkerThread
    suspend fun makePostRequest(
        endPoint: String,
        body: String,
        headers: Map<String, String> = mutableMapOf(),
        useCache: Boolean = false
    ): NetworkResponseV2?
}
