/*
 * Sealed set of UI events: JavaScript to evaluate, or a back-press answer.
 */
package com.valdano.intent.sdk.enums

internal sealed class PaymentUIState {
    data class EvaluateJS(val javaScript: String) : PaymentUIState()
    object BackPressedConfirmed : PaymentUIState()
    object BackPressedDeclined : PaymentUIState()
}
