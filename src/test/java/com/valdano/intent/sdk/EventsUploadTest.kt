/*
 * Checks how the SDK uploads its analytics events to the backend stub. With an order token, events
 * go in batches with the token as Authorization; with none, they go through the checksum path
 * keyed by X-APP-ID. Each test stores an event-batching config through initWithConfig, then
 * triggers events and polls the stub's recorded requests through uploads. It then waits for the
 * sync loop's end log, so the next test's sync is free to start.
 */
package com.valdano.intent.sdk

import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.sharedPrefConfig.AnalyticsManagerConfig
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import paymentbackend.PaymentBackendStub.EVENTS_CHECKSUM_PATH
import paymentbackend.PaymentBackendStub.EVENTS_TOKEN_PATH

@RunWith(RobolectricTestRunner::class)
class EventsUploadTest {

    /** Inits, and waits for the backend config to be stored, as on an app's earlier launch. */
    private fun initWithConfig(merchantId: String, eventBatching: String) {
        // The eventBatching text is spliced raw into the config JSON, so callers pass a JSON
        // object literal.
        Backend.stub.setConfig(merchantId, """{"eventBatching":$eventBatching,"validForMs":600000}""")
        initSdk(merchantId = merchantId)
        // Polling this flag shows the stubbed config has been fetched and stored, so later
        // batching behaviour follows it rather than racing the fetch.
        awaitUntil { !PhonePeInternal.getObjectFactory().get(IntentSDKConfig::class.java).isSDKConfigRefreshRequired }
    }

    /** The sync loop runs until its configured timeout; the next test's sync can only start after it. */
    private fun awaitSyncEnd() = awaitUntil(15_000) {
        // Matches this exact message under the EventIng_PPE tag; if the SDK logs anything else,
        // the wait fails after 15 s.
        ShadowLog.getLogsForTag("EventIng_PPE").any { it.msg == "event sync can now happen again" }
    }

    /**
     * One recorded events request: its HTTP status and the eventData object of each event it
     * carried.
     */
    private class Upload(val status: Int, val events: List<JSONObject>)

    private fun uploads(path: String, header: String, value: String) =
        Backend.stub.requests().filter { it.path == path && it.header(header) == value }.map { request ->
            val body = JSONObject(request.body)
            // Token-path bodies carry the events directly; checksum-path bodies hold them in a
            // base64 string under request, which is decoded and parsed first.
            val payload = if (path == EVENTS_TOKEN_PATH) body else JSONObject(String(Base64.getDecoder().decode(body.getString("request"))))
            val events = JSONArray(payload.getString("events"))
            Upload(request.status, (0 until events.length()).map { events.getJSONObject(it).getJSONObject("eventData") })
        }

    /**
     * Flattens all uploads into their sdkEventCounter values in request order, so duplicates and
     * coverage can be checked.
     */
    private fun List<Upload>.counters() = flatMap { it.events }.map { it.getLong("sdkEventCounter") }

    @Test
    fun eventsGoWithThePrimerTokenInBatchesAndAFailedBatchIsSentAgain() {
        // batchSize 2 caps every upload at two events, which the size assertions below rely on.
        initWithConfig("MID-T3-TOKEN", """{"batchSize":2,"delayMs":20,"timeoutMs":5000}""")
        repeat(4) { PhonePe.getUpiApps() }
        // The first token upload answers 500, so the events of that batch must be sent again.
        Backend.stub.failNext(EVENTS_TOKEN_PATH, 500)
        val token = Backend.stub.createOrder("T3-ORDER-1", 100)
        PhonePeKt.startCheckoutPage(merchantActivity(), token, "T3-ORDER-1", 7)
        val all = { uploads(EVENTS_TOKEN_PATH, "Authorization", token) }
        val sent = { all().filter { it.status == 200 } }
        // Waits until some request exists, every counter in the failed first batch has appeared in
        // a 200 upload, and all four GET_UPI_APPS events went out successfully.
        awaitUntil {
            all().isNotEmpty() && sent().counters().containsAll(all().first().events.map { it.getLong("sdkEventCounter") }) &&
                sent().flatMap { it.events }.count { it.optString("sdkApiName") == "GET_UPI_APPS" } == 4
        }
        // The first request is the failed one, and it held a full batch of 2.
        assertEquals(listOf(500, 2), listOf(all().first().status, all().first().events.size))
        assertTrue(all().all { it.events.size <= 2 })
        // No counter repeats among successful uploads, so the resent batch is not sent twice.
        assertEquals(sent().counters().distinct(), sent().counters())
        // Lets the loop reach its 5000 ms timeout before the next test starts.
        awaitSyncEnd()
    }

    @Test
    fun eventsGoWithTheAppIdChecksumWhenThereIsNoToken() {
        initWithConfig("MID-T3-APP", """{"delayMs":20,"timeoutMs":3000}""")
        // A second init adds an appId; with no order token, events then go through the checksum
        // path with that id in X-APP-ID.
        initSdk(merchantId = "MID-T3-APP", appId = "T3-APP-1")
        awaitUntil {
            uploads(EVENTS_CHECKSUM_PATH, "X-APP-ID", "T3-APP-1")
                .any { upload -> upload.status == 200 && upload.events.any { it.optString("manifestAppId") == "T3-APP-1" } }
        }
        awaitSyncEnd()
    }

    @Test
    fun syncRunsAgainOnceTheConfigEnablesBatching() {
        Backend.stub.setConfig("MID-T3-OFF", """{"eventBatching":{"enabled":false}}""")
        initSdk(merchantId = "MID-T3-OFF")
        // Confirms the SDK has stored enabled false before a checkout creates events.
        awaitUntil { !PhonePeInternal.getObjectFactory().get(IntentSDKConfig::class.java).isEventBatchingEnabled }
        PhonePeKt.startCheckoutPage(merchantActivity(), Backend.stub.createOrder("T3-ORDER-2", 100), "T3-ORDER-2", 8)
        // Re-init with batching enabled; the upload awaited below shows sync starts again after
        // the config change.
        initWithConfig("MID-T3-OFF", """{"enabled":true,"delayMs":20,"timeoutMs":3000}""")
        initSdk(merchantId = "MID-T3-OFF", appId = "T3-APP-2")
        awaitUntil { uploads(EVENTS_CHECKSUM_PATH, "X-APP-ID", "T3-APP-2").any { it.status == 200 } }
        awaitSyncEnd()
    }

    @Test
    fun initFlushesTheLocalStorePastTheConfiguredLimit() {
        // A limit of 1 is already exceeded by stored events, so init flushes the store and records
        // SDK_EVENTS_FLUSHED.
        initWithConfig("MID-T3-FLUSH", """{"localEventSizeLimit":1}""")
        val stored = { PhonePeInternal.getObjectFactory().get(AnalyticsManagerConfig::class.java).getAllEvents().orEmpty() }
        awaitUntil { stored().contains("SDK_EVENTS_FLUSHED") }
        // The quotes match only an event named exactly INIT, not names that merely contain it.
        assertFalse(stored().contains("\"INIT\""))
    }
}
