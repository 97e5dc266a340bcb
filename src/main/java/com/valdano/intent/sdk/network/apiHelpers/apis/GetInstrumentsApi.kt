/*
 * Posts a saved-instruments request as JSON with a bearer token and returns the manager's
 * NetworkResponseV2. Both the URL and the auth scheme change when the factory is in simulator
 * mode.
 */
package com.valdano.intent.sdk.network.apiHelpers.apis

import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.network.APIManagerFactory
import com.valdano.intent.sdk.network.NetworkConstants
import com.valdano.intent.sdk.network.NetworkResponseV2
import com.valdano.intent.sdk.network.models.getInstruments.GetInstrumentsRequest
import com.valdano.intent.sdk.utils.UtilsKt.getRestUrlWithSimulatorSupport

internal object GetInstrumentsApi {
    suspend fun startApiCall(
        objectFactory: ObjectFactory,
        token: String, request: GetInstrumentsRequest
    ): NetworkResponseV2 {

        // Combines the B2B PG sub-path with the fixed saved-instruments path;
        // getRestUrlWithSimulatorSupport decides how simulator mode changes the base.
        val requestUrl: String = getRestUrlWithSimulatorSupport(
            objectFactory,
            NetworkConstants.getB2bPgApiSubPath(objectFactory),
            "/payments/v2/sdk/saved-instruments"
        )

        val headers: MutableMap<String, String> = LinkedHashMap()
        // Simulator mode uses the O-Bearer scheme instead of Bearer.
        headers["Authorization"] =
            if (PhonePeInternal.isSimulator(objectFactory)) "O-Bearer $token" else "Bearer $token"

        // The cast throws NullPointerException if the manager returns no response.
        return APIManagerFactory.get(objectFactory)
            .makePostRequest(
                requestUrl,
                request.toJsonString(),
                headers
            ) as NetworkResponseV2
    }
}
