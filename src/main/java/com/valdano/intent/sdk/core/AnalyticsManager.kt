/*
 * Queues analytics events in local storage and later uploads them in batches. saveNewEvent checks
 * that batching and ingestion are both enabled, stamps common keys and a running counter into the
 * event, and appends its JSON to AnalyticsManagerConfig. syncEvents loops until a scheduled
 * timeout: on each pass with network it takes every stored event, sends the first batchSize and
 * writes the rest back, then waits delayMs. A flag in the companion object makes a second
 * syncEvents call return early while a loop is active. init must run first, because most methods
 * read the lateinit objectFactory.
 */
package com.valdano.intent.sdk.core

import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.models.Event
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.network.NetworkUtils
import com.valdano.intent.sdk.network.apiHelpers.apis.event.EventApi
import com.valdano.intent.sdk.sharedPrefConfig.AnalyticsManagerConfig
import com.valdano.intent.sdk.utils.B2BAnalyticsHelper
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.EventUtils
import kotlinx.coroutines.delay
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class AnalyticsManager : ObjectFactoryInitializationStrategy {

    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var objectFactory: ObjectFactory

    companion object {
        private const val TAG = "EventIng"

        /**
         * Lives in the companion object, so one flag is shared by every instance; it stays true
         * for the whole sync loop.
         */
        private var isJobRunning = false

        /**
         * Shared by all instances and starts at 0; each event built by addCommonKeysInEventBody
         * takes the next value.
         */
        private val counter = AtomicLong()

    }

    /**
     * This will be the entry point of events sync
     *
     * Read all the events from shared-preferences
     * Split the events, each one separated by the characters '@ % #'
     * Remove all the events from shared-prefs, saving back the ones beyond the batch size
     * Keep submitting batches while the network is available, until the timeout stops the sync
     *
     */
    suspend fun syncEvents() {
        if (isJobRunning) {
            SdkLogger.i(TAG, "event job is already running, ignoring")
            return
        }

        // Set before the config checks, so every exit must clear it: the disabled branch does so
        // itself, and the finally block covers the loop.
        isJobRunning = true
        val analyticsManagerConfig: AnalyticsManagerConfig = objectFactory.get()
        val executor = Executors.newSingleThreadScheduledExecutor()

        val intentSDKConfig = objectFactory.get<IntentSDKConfig>()

        val isEventBatchingEnabled = intentSDKConfig.isEventBatchingEnabled()
        if (!isEventBatchingEnabled) {
            SdkLogger.i(TAG, "event batching not enabled")
            isJobRunning = false
            return
        }

        val delayMs = intentSDKConfig.getEventBatchingDelayMs()
        val timeoutMs = intentSDKConfig.getEventBatchingTimeoutMs()
        val batchSize = intentSDKConfig.getEventBatchingBatchSize()

        var shouldEventSyncHappen = true
        // The flag is checked only at the top of each pass, so the loop can overrun the timeout.
        // With timeoutMs 10000 and delayMs 3000, passes start near 0, 3, 6 and 9 s, the flag flips
        // during the last delay, and the loop ends near 12 s.
        executor.schedule({
            SdkLogger.i(TAG, "stopping event sync")
            shouldEventSyncHappen = false
            executor.shutdown()
        }, timeoutMs, TimeUnit.MILLISECONDS)

        try {
            while (shouldEventSyncHappen) {

                // Offline passes still wait delayMs and use up the timeout.
                if (NetworkUtils.isNetworkAvailable(objectFactory)) {
                    SdkLogger.i(TAG, "submitting event batch")
                    submitBatchedEvents(analyticsManagerConfig, batchSize)

                } else {
                    SdkLogger.i(TAG, "network not available for event ingestion")
                }
                delay(delayMs)
            }
        } catch (ex: Exception) {
            SdkLogger.i(TAG, "caught error in event ingestion", ex)
        }
        finally {
            SdkLogger.i(TAG, "event sync can now happen again")
            isJobRunning = false
        }
    }


    private suspend fun submitBatchedEvents(
        analyticsManagerConfig: AnalyticsManagerConfig,
        batchSize: Int
    ) {
        val eventsPayload = analyticsManagerConfig.getAllEvents()

        if (eventsPayload.isNullOrBlank()) {
            SdkLogger.i(TAG, "no event to sync")
            return
        }

        // Clearing the store first means the save-back in createEventBatch leaves only the unsent
        // remainder stored.
        analyticsManagerConfig.deleteAllEvents()
        val events = createEventBatch(eventsPayload, batchSize, analyticsManagerConfig)
        EventApi.sendEvents(objectFactory, events)
    }

    private fun createEventBatch(
        eventsPayload: String,
        batchSize: Int,
        analyticsManagerConfig: AnalyticsManagerConfig
    ): Array<String> {
        // Split into list of events
        val currentEvents = eventsPayload.split(AnalyticsManagerConfig.EVENT_SEPARATOR)

        // Sized to the smaller of batchSize and the event count; splitting a non-blank payload
        // always yields at least one element.
        val events = Array(batchSize.coerceAtMost(currentEvents.size)) { "" }

        // With 5 events and batchSize 3, e0 to e2 form the batch and "e3, separator, e4" is saved
        // back, so eventsToSaveBack is 2. With exactly 3 events nothing is saved back.
        if (currentEvents.size >= batchSize) {

            //build array with batchSize
            for (i in 0 until batchSize) {
                events[i] = currentEvents[i]
            }

            //save back the remaining events
            //separator = @%#

            var eventsToSaveBack = 0

            val eventsToSave = StringBuilder()
            // Stops one short of the end so that the last event, appended below, gets no trailing
            // separator.
            for (i in batchSize until currentEvents.size - 1) {
                eventsToSave.append(currentEvents[i])
                    .append(AnalyticsManagerConfig.EVENT_SEPARATOR)
                eventsToSaveBack++
            }

            if (currentEvents.size > batchSize) {
                eventsToSave.append(currentEvents[currentEvents.size-1])
                eventsToSaveBack++
            }

            SdkLogger.d(TAG, "total events = ${currentEvents.size}, batch made of size = ${events.size}, events getting saved back into pref = $eventsToSaveBack")
            if (eventsToSave.isNotEmpty()) {
                analyticsManagerConfig.saveEvent(eventsToSave.toString())
            }

        } else if (currentEvents.isNotEmpty()) {
            SdkLogger.i(TAG, "submitting smaller batch of size ${currentEvents.size}")
            // submit whole thing
            currentEvents.forEachIndexed { index, event ->
                events[index] = event
            }
        }

        return events
    }

    fun isLocalEventSizeLimitReached(eventsPayload: String?): Boolean {
        val localEventSizeLimit = objectFactory.get<IntentSDKConfig>().getLocalEventSizeLimit()
        val localEventSize = EventUtils.getEventCount(eventsPayload)
        // The comparison is strict, so a count equal to the limit returns false.
        return (localEventSize > localEventSizeLimit)
    }

    /**
     * Any failure is logged and swallowed, dropping the event. Storage goes through a locally
     * fetched factory, while the config checks use the field.
     */
    fun saveNewEvent(event: Event) {
        try {
            val objectFactory = PhonePeInternal.getObjectFactory()
            if (shouldSaveEvent()) {
                addCommonKeysInEventBody(event)
                val eventJsonString = event.toJsonString()
                SdkLogger.i(TAG, "new event to save= $eventJsonString", )
                // save event
                objectFactory.get<AnalyticsManagerConfig>()
                    .saveEvent(eventJsonString)
            }
        } catch (ex: Exception) {
            SdkLogger.i(TAG, "exception while saving event", ex)
        }
    }

    /**
     * Check if event should be saved based on configuration items in app
     *
     * @return bool denoting if we can save event
     */
    private fun shouldSaveEvent(): Boolean {
        // check if event batching and ingestion are enabled in the config
        val config = objectFactory.get<IntentSDKConfig>()

        // Elvis binds tighter than &&, so this reads (batching ?: false) && (ingestion ?: false):
        // both flags must be true.
        return config?.isEventBatchingEnabled() ?: false && config?.isEventIngestionEnabled() ?: false
    }

    /**
     * These four keys are added only when the factory holds a non-null value; the session id and
     * counter are always added.
     */
    private fun addCommonKeysInEventBody(event: Event) {
        event.putInEventBodyIfNotNull(
            Constants.EventConstants.TRANSACTION_ID,
            objectFactory.get(Constants.EventConstants.TRANSACTION_ID)
        )
        event.putInEventBodyIfNotNull(
            Constants.EventConstants.MERCHANT_ORDER_ID,
            objectFactory.get(Constants.EventConstants.MERCHANT_ORDER_ID)
        )
        event.putInEventBodyIfNotNull(
            B2BAnalyticsHelper.MERCHANT_USER_ID,
            objectFactory.get(B2BAnalyticsHelper.MERCHANT_USER_ID)
        )

        event.putInEventBodyIfNotNull(
            Constants.EventConstants.FLOW_ID,
            objectFactory.get(Constants.EventConstants.FLOW_ID)
        )
        // Dashes are stripped, so "ab-cd" becomes "abcd"; a null session id becomes an empty
        // string.
        val sessionId = objectFactory.getSessionId()?.replace("-", "") ?: ""
        event.putInEventBody(
            Constants.EventConstants.SESSION_ID,
            sessionId
        )

        event.putInEventBody(
            Constants.EventConstants.EVENT_COUNTER,
            counter.getAndIncrement()
        )
    }


    /**
     *
     * Returns an instance of event.
     * Convenience method
     *
     */
    fun getEvent(eventName: String): Event {
        // The !! throws NullPointerException if the factory returns no Event.
        return objectFactory.get<Event>()!!.setEventName(eventName)
    }

    override fun init(
        objectFactory: ObjectFactory,
        initializationBundle: ObjectFactory.InitializationBundle?
    ) {
        this.objectFactory = objectFactory
    }

    /**
     * Returning true lets the factory reuse this instance.
     */
    override fun isCachingAllowed(): Boolean {
        return true
    }
}
