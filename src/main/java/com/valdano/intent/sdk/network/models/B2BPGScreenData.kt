/*
 * Holds one optional target app package name, null by default.
 */
package com.valdano.intent.sdk.network.models

data class B2BPGScreenData(
    val targetAppPackageName: String? = null,
)
