package com.valdano.intent.sdk.network

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal

/**
 * Hosts of the SDK's APIs. Setting the system property [BASE_URL_PROPERTY] points every server at
 * that one base URL (e.g. a local stand-in backend); without it the default hosts are used.
 */
object NetworkConstants {

    const val BASE_URL_PROPERTY = "valdano.sdk.baseUrl"

    private const val B2B_PG_API_SUB_PATH = "/apis/pg"

    enum class Server(private val defaultBaseUrl: String) {
        API_PRODUCTION("https://valdano.com"),
        API_STAGE("https://api-stage.valdano.example"),
        SIMULATOR_UAT("https://simulator-uat.valdano.example"),
        SIMULATOR_STAGE("https://simulator-stage.valdano.example");

        // Read on every use, so the property may be set after the SDK is loaded.
        val baseUrl: String
            get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: defaultBaseUrl
    }

    private fun getServer(objectFactory: ObjectFactory): Server {
        return when (PhonePeInternal.getPhonePeEnvironment(objectFactory)) {
            PhonePeEnvironment.RELEASE -> Server.API_PRODUCTION
            PhonePeEnvironment.SANDBOX -> Server.SIMULATOR_UAT
            PhonePeEnvironment.STAGE -> Server.API_STAGE
            PhonePeEnvironment.STAGE_SIMULATOR -> Server.SIMULATOR_STAGE
        }
    }

    @JvmStatic
    fun getApiBaseUrl(objectFactory: ObjectFactory): String {
        return getServer(objectFactory).baseUrl
    }

    @JvmStatic
    fun getB2bPgApiSubPath(objectFactory: ObjectFactory): String {
        return B2B_PG_API_SUB_PATH
    }
}
