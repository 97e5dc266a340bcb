/*
 * Gives the SDK one suspend entry point per network operation. Each method logs an info line under
 * TAG and delegates straight to PgPaymentApi, ConfigApi or GetInstrumentsApi, returning their
 * NetworkResponseV2 unchanged. It holds no state, so calls need no particular order.
 */
package com.valdano.intent.sdk.network.apiHelpers

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.SDKContext
import com.valdano.intent.sdk.network.NetworkResponseV2
import com.valdano.intent.sdk.network.apiHelpers.apis.ConfigApi
import com.valdano.intent.sdk.network.apiHelpers.apis.GetInstrumentsApi
import com.valdano.intent.sdk.network.apiHelpers.apis.PgPaymentApi
import com.valdano.intent.sdk.network.models.getInstruments.GetInstrumentsRequest
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgV2RequestInternal

internal object APIHelperV2 {
    private const val TAG : String = "APIHelperV2"

    /*
    Starts the B2B PG payment API call and returns its network response
     */
    suspend fun startB2bPgApiCall(
        objectFactory: ObjectFactory,
        b2bPgV2Request: B2bPgV2RequestInternal,
        sdkContext: SDKContext
    ): NetworkResponseV2 {

        SdkLogger.i(TAG, "starting pg payment api call")

        return PgPaymentApi.startApiCall(objectFactory, b2bPgV2Request, sdkContext)
    }

    /**
     * Returns nothing: whether a request is made and how the result is stored are decided inside
     * ConfigApi.
     */
    suspend fun syncSdkConfig(objectFactory: ObjectFactory) {

        SdkLogger.i(TAG, "starting sync sdk config api call")

        ConfigApi.handleSyncSdkConfig(objectFactory)
    }

    /**
     * The token is passed through raw; GetInstrumentsApi adds the Bearer prefix.
     */
    suspend fun getPaymentInstruments(
        objectFactory: ObjectFactory,
        token: String, request: GetInstrumentsRequest
    ): NetworkResponseV2 {
        SdkLogger.i(TAG, "starting get instruments api call")
        return GetInstrumentsApi.startApiCall(objectFactory, token, request)
    }
}
