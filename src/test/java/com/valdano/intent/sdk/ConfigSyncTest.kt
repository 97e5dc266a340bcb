/*
 * Checks the config sync that initSdk starts: values from the backend stub's config are stored in
 * IntentSDKConfig, and when the call fails the defaults stay and an SDK_SYNC_CONFIG_FAILED event
 * is saved.
 */
package com.valdano.intent.sdk

import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.sharedPrefConfig.AnalyticsManagerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigSyncTest {

    private fun config() = PhonePeInternal.getObjectFactory().get(IntentSDKConfig::class.java)

    @Test
    fun initStoresTheBackendConfig() {
        Backend.stub.setConfig("MID-T3-CFG", """{"availabilityCheck":{"timeoutMs":1234},"eventBatching":{"batchSize":4},"validForMs":600000}""")
        assertTrue(initSdk(merchantId = "MID-T3-CFG"))
        // The sync runs after init returns, so the test waits until no refresh is required before
        // reading values.
        awaitUntil { !config().isSDKConfigRefreshRequired }
        assertEquals(1234L, config().availabilityCheckTimeoutMs)
        assertEquals(4, config().eventBatchingBatchSize)
    }

    @Test
    fun failingConfigCallKeepsDefaultsAndRecordsTheFailure() {
        // No config is set on the stub for this merchant id, and the test expects the sync to
        // fail.
        assertTrue(initSdk(merchantId = "MID-T3-NONE"))
        val events = { PhonePeInternal.getObjectFactory().get(AnalyticsManagerConfig::class.java).getAllEvents().orEmpty() }
        awaitUntil { events().contains("SDK_SYNC_CONFIG_FAILED") }
        assertEquals(IntentSDKConfig.AVAILABILITY_CHECK_DEFAULT_TIMEOUT_MS, config().availabilityCheckTimeoutMs)
        assertEquals(IntentSDKConfig.EVENT_BATCHING_DEFAULT_BATCH_SIZE, config().eventBatchingBatchSize)
    }
}
