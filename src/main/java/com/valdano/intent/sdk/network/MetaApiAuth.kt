package com.valdano.intent.sdk.network

/**
 * Auth used by the SDK: either an app id based checksum auth or a primer token auth.
 */
internal sealed class MetaApiAuth() {
    /**
     * Sealed, so a when over both cases needs no else branch.
     */
    data class SdkChecksumAuth(
        val appId: String,
    ) : MetaApiAuth()

    data class PrimerTokenAuth(
        val token: String
    ) : MetaApiAuth()
}
