/*
 * Enumerates five redirect modes as plain constants with no extra data.
 */
package com.valdano.intent.sdk.utils

enum class RedirectType{
    WEB,
    INTENT,
    OPEN_INTENT,
    OPEN_INTENT_WEB,
    OPEN_INTENT_CUSTOM
}
