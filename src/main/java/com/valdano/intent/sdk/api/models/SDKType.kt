/*
 * Six constants, one per app framework named, with no extra data.
 */
package com.valdano.intent.sdk.api.models

enum class SDKType {
    NATIVE,
    REACT_NATIVE,
    FLUTTER,
    IONIC,
    CORDOVA,
    XAMARIN,
}
