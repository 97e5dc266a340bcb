/*
 * Turns SDK results and timings into analytics events. Each send method builds a small
 * key-to-value map and passes it to sendEvent, which fetches the AnalyticsManager from the object
 * factory, fills a new event's body and saves it. getEventCount sizes a stored payload of
 * separator-joined events.
 */
package com.valdano.intent.sdk.utils

import com.valdano.intent.sdk.core.AnalyticsManager
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.get
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.sharedPrefConfig.AnalyticsManagerConfig
import com.valdano.intent.sdk.utils.Constants.EventConstants
import com.valdano.intent.sdk.utils.Constants.Events

class EventUtils {

    companion object {
        private const val TAG = "EventUtils"

        /**
         * Builds the event with its data and saves it for the next sync. Null values are left out.
         * Before init, or on any failure, the event is dropped and the failure only logged.
         */
        fun sendEvent(eventName: String, eventData: Map<String, Any?>?) {
            try {
                // Any exception from this lookup, getEvent or saveNewEvent lands in the catch
                // below, so callers never see a failure.
                val analyticsManager = PhonePeInternal.getObjectFactory().get<AnalyticsManager>()
                val event = analyticsManager.getEvent(eventName)
                // A null map saves the event with no body entries.
                eventData?.forEach { (key, value) ->
                    event.putInEventBodyIfNotNull(key, value)
                }
                analyticsManager.saveNewEvent(event)
            } catch (ex: Exception) {
                SdkLogger.i(TAG, "unable to send event $eventName", ex)
            }
        }

        /**
         * The number of events in the stored payload, whose events are joined by the separator.
         */
        fun getEventCount(eventsPayload: String?): Int {
            // Null, empty and whitespace-only payloads count as zero events; without this check,
            // splitting an empty string would give one empty element and report 1.
            if (eventsPayload.isNullOrBlank()) {
                return 0
            }
            // For events a and b joined as a, separator, b the split gives 2; a trailing separator
            // would add an empty last element, and that element is counted too.
            return eventsPayload.split(AnalyticsManagerConfig.EVENT_SEPARATOR).size
        }

        fun sendIsUpiAccountRegisteredSdkResultSentEvent(
            isShouldShowPhonePe: Boolean,
            isAppUpiRegistered: Boolean
        ) {
            val data = mapOf(
                EventConstants.SHOW to isShouldShowPhonePe,
                EventConstants.IS_REGISTERED to isAppUpiRegistered
            )
            sendEvent(Events.IS_UPI_ACC_REG_SDK_RESULT_SENT, data)
        }

        fun sendIsMandateSupportedSdkResultSentEvent(
            isSingleMandateSupported: Boolean,
            isRecurringMandateSupported: Boolean
        ) {
            val data = mapOf(
                EventConstants.IS_SINGLE_MANDATE_SUPPORTED to isSingleMandateSupported,
                EventConstants.IS_RECURRING_MANDATE_SUPPORTED to isRecurringMandateSupported
            )
            sendEvent(Events.IS_MANDATE_SUPPORTED_SDK_RESULT_SENT, data)
        }

        fun sendValidateUserSdkResultSentEvent(userValidityStatus: String) {
            val data = mapOf(EventConstants.RESULT to userValidityStatus)
            sendEvent(Events.VALIDATE_USER_SDK_RESULT_SENT, data)
        }

        fun sendCheckAvailabilitySDKFinalResponseSentEvent(isAvailable: Boolean, responseCode: String) {
            val data = mapOf(
                EventConstants.CHECK_AVAILABILITY_FINAL_RESPONSE to isAvailable,
                EventConstants.CHECK_AVAILABILITY_FINAL_RESPONSE_CODE to responseCode
            )
            sendEvent(Events.CHECK_AVAILABILITY_SDK_FINAL_RESPONSE_SENT, data)
        }

        /**
         * Both values are in milliseconds, so the event records the configured limit beside the
         * time actually spent.
         */
        fun sendCheckAvailabilityAPICallTimedOutEvent(timeoutMs: Long, timeTakenMs: Long) {
            val data = mapOf(
                EventConstants.CHECK_AVAILABILITY_TIMEOUT_MS to timeoutMs,
                EventConstants.TIME_TAKEN_MS to timeTakenMs
            )
            sendEvent(Events.CHECK_AVAILABILITY_API_CALL_TIMED_OUT, data)
        }
    }
}
