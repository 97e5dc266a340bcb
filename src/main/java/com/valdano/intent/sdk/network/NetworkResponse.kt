package com.valdano.intent.sdk.network

/**
 * Result of one request made by [HttpClient]. The response holds the body on success and the error
 * body (or the failure message) otherwise.
 */
internal class NetworkResponse(
    val isSuccess: Boolean,
    val statusCode: Int,
    val response: String
) {

    fun announceResult(listener: INetworkResponseListener) {
        if (isSuccess) {
            listener.onSuccess(response)
        } else {
            listener.onFailure(statusCode, response)
        }
    }
}
