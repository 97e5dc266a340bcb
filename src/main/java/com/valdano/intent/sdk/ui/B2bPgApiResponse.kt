/*
 * Closed set of API outcomes, so a when over it can be exhaustive: an intent URL for a named app,
 * UPI collect, a web URL with page context, or a failure.
 */
package com.valdano.intent.sdk.ui

import com.valdano.intent.sdk.ui.b2bPg.models.PayPageContext

sealed class B2bPgApiResponse {
    data class IntentResponse(val intentUrl: String, val targetAppPackageName: String): B2bPgApiResponse()
    object UpiCollectResponse : B2bPgApiResponse()
    data class WebUrlResponse(val webUrl:String, val payPageContext: PayPageContext): B2bPgApiResponse()
    data class RequestParseErrorResponse(val apiResponse: String?) : B2bPgApiResponse()
    data class ApiFailureResponse(val errorCode: Int, val errorMessage: String): B2bPgApiResponse()
}
