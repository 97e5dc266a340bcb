/*
 * Tests checkAvailability in release against the backend stub. With the wallet installed the
 * backend's answer is passed on, while a failed call, a zero timeout or a disabled check each end
 * in true SUCCESS; without the wallet the answer is false PHONEPE_APP_NOT_INSTALLED. Tests that
 * change the stub's availability restore true SUCCESS in finally, so later tests see the default.
 */
package com.valdano.intent.sdk

import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.utils.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import paymentbackend.PaymentBackendStub.AVAILABILITY_PATH

@RunWith(RobolectricTestRunner::class)
class CheckAvailabilityTest {

    /** Calls checkAvailability on the main thread, as a merchant does, and waits for its one answer. */
    private fun checkAvailability(data: String): String {
        val answers = mutableListOf<String>()
        // single() below fails if the callback answered more than once.
        PhonePe.checkAvailability(AvailabilityCheckRequest(data)) { available, code -> answers.add("$available $code") }
        awaitUntil { answers.isNotEmpty() }
        return answers.single()
    }

    @Test
    fun releaseAsksTheBackendWhenTheWalletAppIsReady() {
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T3-AV")
        installApp(Utils.getPhonePePackageName(PhonePeInternal.getObjectFactory()))
        Backend.stub.setAvailability(false, "T3_NOT_ELIGIBLE")
        try {
            assertEquals("false T3_NOT_ELIGIBLE", checkAvailability("dDMtcmVxdWVzdA=="))
            // The request string is sent unchanged in the body's request field.
            assertEquals("dDMtcmVxdWVzdA==", JSONObject(Backend.stub.lastRequest(AVAILABILITY_PATH).body).getString("request"))
            // A 500 on the next availability call is expected to give true SUCCESS instead of the
            // stub's false answer.
            Backend.stub.failNext(AVAILABILITY_PATH, 500)
            assertEquals("true SUCCESS", checkAvailability("dDMtcmVxdWVzdA=="))
        } finally {
            Backend.stub.setAvailability(true, "SUCCESS")
        }
    }

    @Test
    fun theConfigDisablesOrBoundsTheBackendCall() {
        Backend.stub.setConfig("MID-T3-AVOFF", """{"availabilityCheck":{"enabled":false}}""")
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T3-AVOFF")
        val config = PhonePeInternal.getObjectFactory().get(IntentSDKConfig::class.java)
        awaitUntil { !config.isAvailabilityCheckEnabled }
        installApp(Utils.getPhonePePackageName(PhonePeInternal.getObjectFactory()))
        // Counting calls before and after shows the disabled check makes no backend request.
        val calls = Backend.stub.requests().count { it.path == AVAILABILITY_PATH }
        assertEquals("true SUCCESS", checkAvailability("dDMtb2Zm"))
        assertEquals(calls, Backend.stub.requests().count { it.path == AVAILABILITY_PATH })

        Backend.stub.setConfig("MID-T3-AVOFF", """{"availabilityCheck":{"enabled":true,"timeoutMs":0}}""")
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T3-AVOFF")
        // The second init syncs the config again; the wait polls the config instance fetched
        // before it.
        awaitUntil { config.isAvailabilityCheckEnabled && config.availabilityCheckTimeoutMs == 0L }
        Backend.stub.setAvailability(false, "T3_TOO_LATE")
        try {
            // With a 0 ms limit the backend's false answer is not used, and the result is true
            // SUCCESS.
            assertEquals("true SUCCESS", checkAvailability("dDMtbGF0ZQ=="))
        } finally {
            Backend.stub.setAvailability(true, "SUCCESS")
        }
    }

    @Test
    fun anUnsuccessfulAnswerIsAFailureAndNotAWaitForTheTimeout() {
        Backend.stub.setConfig("MID-T3-AVSLOW", """{"availabilityCheck":{"enabled":true,"timeoutMs":60000}}""")
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T3-AVSLOW")
        val config = PhonePeInternal.getObjectFactory().get(IntentSDKConfig::class.java)
        // With a 60 s limit, the answer to a bad request has to come from the failed call itself,
        // not from the timeout.
        awaitUntil { config.availabilityCheckTimeoutMs == 60000L }
        installApp(Utils.getPhonePePackageName(PhonePeInternal.getObjectFactory()))
        assertEquals("true SUCCESS", checkAvailability("not base64!"))
    }

    @Test
    fun releaseWithoutTheWalletAppAnswersAtOnce() {
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T3-AV")
        assertEquals("false PHONEPE_APP_NOT_INSTALLED", checkAvailability("dDMtcmVxdWVzdA=="))
    }
}
