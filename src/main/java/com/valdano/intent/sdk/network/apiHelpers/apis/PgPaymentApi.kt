/*
 * Sends one payment request for the B2B PG v2 flow as a single POST. startApiCall copies the
 * request's own headers and adds an Authorization bearer token. It chooses a path prefix from the
 * payment mode type and resolves the full URL through the simulator-aware helper.
 * getNetworkRequestBodyForPgPay fills a body builder taken from objectFactory with the payment
 * mode JSON and the SDK context, then serializes it. The POST result is cast to NetworkResponseV2
 * and handed back to the caller.
 */
package com.valdano.intent.sdk.network.apiHelpers.apis

import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.APIManagerFactory
import com.valdano.intent.sdk.network.NetworkConstants
import com.valdano.intent.sdk.network.NetworkResponseV2
import com.valdano.intent.sdk.network.models.b2bPgV2.B2BPGV2Request
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgV2RequestInternal
import com.valdano.intent.sdk.utils.UtilsKt.getRestUrlWithSimulatorSupport
import org.json.JSONObject

internal object PgPaymentApi {

    /**
     * Raw payment initializer- uses
     * [com.valdano.intent.sdk.network.APIManagerContract] to hit payment endpoint
     */
    suspend fun startApiCall(objectFactory: ObjectFactory,
                             b2bPgV2Request: B2bPgV2RequestInternal,
                             sdkContext: SDKContext
    ): NetworkResponseV2 {

        val headers: MutableMap<String, String> = mutableMapOf()
        headers.putAll(b2bPgV2Request.headers)
        // Set after putAll, so this replaces any Authorization entry carried in the request's own
        // headers; simulator runs use the "O-Bearer" scheme instead of "Bearer".
        headers["Authorization"] = if (PhonePeInternal.isSimulator(objectFactory)) "O-Bearer ${b2bPgV2Request.token}"
        else "Bearer ${b2bPgV2Request.token}"
        val apiManager = APIManagerFactory.get(objectFactory)


        // The check compares against the enum constant's name, so paymentModeType must match it
        // exactly; PAY_PAGE gives "/checkout/v2/sdk/pay" and every other value gives
        // "/payments/v2/sdk/pay".
        val apiUrl = if (b2bPgV2Request.paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name)
            "/checkout" else "/payments"
        val payUrl = "$apiUrl/v2/sdk/pay"
        val finalPayUrl = getRestUrlWithSimulatorSupport(
            objectFactory, NetworkConstants.getB2bPgApiSubPath(objectFactory), payUrl)

        val payload = getNetworkRequestBodyForPgPay(objectFactory,
            b2bPgV2Request, sdkContext)

        // The cast requires makePostRequest to return a NetworkResponseV2; a null or any other
        // type makes this call throw instead of returning.
        return apiManager.makePostRequest(
            endPoint =  finalPayUrl,
            body = payload,
            headers = headers
        ) as NetworkResponseV2
    }

    private fun getNetworkRequestBodyForPgPay(objectFactory: ObjectFactory,
                                              b2bPgV2Request: B2bPgV2RequestInternal,
                                              sdkContext: SDKContext
    ): String {
        val b2bPgV2RequestBuilder = objectFactory.get(
            B2BPGV2Request::class.java
        )

        // The JSONObject constructor throws JSONException when paymentModeJsonString is not valid
        // JSON object text, so a malformed mode fails before any request is sent.
        b2bPgV2RequestBuilder.setPaymentMode(
            JSONObject(b2bPgV2Request.paymentModeJsonString))
        b2bPgV2RequestBuilder.setSdkContext(sdkContext)
        return b2bPgV2RequestBuilder.toJsonString()
    }
}
