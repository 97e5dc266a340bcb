/*
 * Sends analytics events through EventUtils marking when the saved-instruments API call starts and
 * what status it ends with.
 */
package com.valdano.intent.sdk.utils

internal object SavedInstrumentsAnalyticsHelper {
    private const val SAVED_INSTRUMENTS_API_CALL_STARTED = "SAVED_INSTRUMENTS_API_CALL_STARTED"
    private const val SAVED_INSTRUMENTS_API_CALL_RESULT = "SAVED_INSTRUMENTS_API_CALL_RESULT"

    fun sendSavedInstrumentsApiCallStartedEvent() {
        EventUtils.sendEvent(SAVED_INSTRUMENTS_API_CALL_STARTED, null)
    }

    fun sendSavedInstrumentsApiCallResultEvent(status: String?) {
        // A null status becomes an empty string, so the status key is always present.
        val properties = mapOf(Constants.EventConstants.STATUS to (status ?: ""))
        EventUtils.sendEvent(SAVED_INSTRUMENTS_API_CALL_RESULT, properties)
    }
}
