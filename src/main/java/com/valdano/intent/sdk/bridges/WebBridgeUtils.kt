package com.valdano.intent.sdk.bridges

import android.util.Base64

import com.valdano.intent.sdk.bridges.BridgeHandler.Companion.CODE
import com.valdano.intent.sdk.bridges.BridgeHandler.Companion.MESSAGE
import com.valdano.intent.sdk.bridges.BridgeHandler.Companion.OPERATING_SYSTEM
import com.valdano.intent.sdk.bridges.BridgeHandler.Companion.OS
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse

import java.nio.charset.Charset

import org.json.JSONObject

/**
 * Utility methods for the web bridges
 *
 */
object WebBridgeUtils {
    /**
     * Creates the Base64 encoded json string that will be sent to WEB
     * with some code to detect the failures
     *
     * @param code will be used as a response message to identify failures
     * @param errorMessage A brief explanation to diagnose the failure
     *
     * @return Base64 encoded json string which contains the given parameters
     *
     * @see SDKTOWebResponse
     *
     */
    @JvmStatic
    fun createSDKToWebResponse(
        code: SDKTOWebResponse,
        errorMessage: String? = null
    ): String =
        JSONObject().apply {
            // The value is written as the JSON string of its toString().
            put(CODE, code)
            // The message key is left out when errorMessage is null, so readers must treat it as
            // optional.
            if (errorMessage != null) {
                put(MESSAGE, errorMessage)
            }
            // Every response carries os = "Android", for example
            // {"code":"GENERIC_EXCEPTION","os":"Android"}.
            put(OS, OPERATING_SYSTEM)
        }.toString()
            .toByteArray(Charset.forName("UTF-8"))
            .let {
                // NO_WRAP keeps the encoded result free of line breaks.
                Base64.encodeToString(it, Base64.NO_WRAP)
            }
}
