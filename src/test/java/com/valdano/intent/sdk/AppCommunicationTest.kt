/*
 * Drives SdkToAppCommunication by hand: each test builds it with an AppCommunicationMethod and a
 * callback that records answers, then calls the ServiceConnection callbacks directly with a
 * WalletBridge or an inline stub. The tests check the arguments the bridge receives, that the
 * callback answers exactly once, the cached answer, and the answers on a disconnect mid-call, on a
 * RemoteException and for a method that sends no request.
 */
package com.valdano.intent.sdk

import android.content.ComponentName
import android.os.RemoteException
import com.valdano.app.external.sdksupport.MerchantBridge
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstants
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod
import com.valdano.intent.sdk.ppeAppCommunication.SdkToAppCommunication
import com.valdano.intent.sdk.utils.Utils
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The bound-service path past the signature check: the wallet app's MerchantBridge is a local Stub. */
@RunWith(RobolectricTestRunner::class)
class AppCommunicationTest {

    /**
     * Records each call and blocks on release before answering; the default latch of count zero
     * lets calls through at once, while a latch of one holds the call until the test counts it
     * down.
     */
    private class WalletBridge(private val answer: String, private val release: CountDownLatch = CountDownLatch(0)) : MerchantBridge.Stub() {
        val requests = CopyOnWriteArrayList<List<String>>()

        override fun request(apiName: String, constraints: String, packageName: String): String {
            requests.add(listOf(apiName, constraints, packageName))
            release.await()
            return answer
        }
    }

    private fun service() = ComponentName(
        Utils.getPhonePePackageName(PhonePeInternal.getObjectFactory()), AppCommunicationConstants.MERCHANT_SERVICE_CLASS,
    )

    @Test
    fun theRequestReachesTheWalletAppAndItsAnswerTheCallbackOnce() {
        initSdk(merchantId = "MID-T5")
        val objectFactory = PhonePeInternal.getObjectFactory()
        val method = AppCommunicationMethod.ValidatePhoneNumber(objectFactory, Utils.sha256("9999999999"))
        val bridge = WalletBridge("""{"isPhoneNumberValid":true}""")
        val answers = CopyOnWriteArrayList<String?>()
        val connection = SdkToAppCommunication(objectFactory, method) { answers.add(it) }

        // Passing a local Stub as the binder lets the connection use the bridge in-process, since
        // AIDL's asInterface returns a local object directly.
        connection.onServiceConnected(service(), bridge)
        awaitUntil { answers.isNotEmpty() }
        // Disconnect and binding death after the answer must not call the callback again, which
        // the single-element list below checks.
        connection.onServiceDisconnected(service())
        connection.onBindingDied(service())

        // single() also fails if the bridge was called more than once.
        val (apiName, constraints, packageName) = bridge.requests.single()
        assertEquals("checkPhoneNumberValidity", apiName)
        val constraintsJson = JSONObject(constraints)
        assertEquals(Utils.sha256("9999999999"), constraintsJson.getString("hashedPhoneNumber"))
        assertEquals("MID-T5", constraintsJson.getString("merchantId"))
        assertEquals(PhonePeInternal.getFlowId(objectFactory), constraintsJson.getString("sdkFlowId"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, packageName)
        assertEquals(listOf("""{"isPhoneNumberValid":true}"""), answers)
        // The wallet's answer is also cached in the object factory under the API name.
        assertEquals("""{"isPhoneNumberValid":true}""", objectFactory.get<String>("checkPhoneNumberValidity"))
    }

    @Test
    fun aDisconnectWhileWaitingAnswersAppNotResponding() {
        initSdk()
        val objectFactory = PhonePeInternal.getObjectFactory()
        val release = CountDownLatch(1)
        val bridge = WalletBridge("""{"result":true}""", release)
        val answers = CopyOnWriteArrayList<String?>()
        val connection = SdkToAppCommunication(objectFactory, AppCommunicationMethod.ShouldShowPhonepe(objectFactory)) { answers.add(it) }

        connection.onServiceConnected(service(), bridge)
        // Waiting for the recorded request makes the disconnect below happen while the bridge is
        // still blocked.
        awaitUntil { bridge.requests.isNotEmpty() }
        connection.onServiceDisconnected(service())
        // The released bridge then returns result true, yet the single answer checked below must
        // be the failure.
        release.countDown()
        awaitUntil { answers.isNotEmpty() }
        // The sleep and the extra awaitUntil give any late answer time to arrive before the count
        // is checked.
        Thread.sleep(100)
        awaitUntil { true }

        assertEquals(1, answers.size)
        val answer = JSONObject(answers.single()!!)
        assertEquals(false, answer.getBoolean("result"))
        assertEquals("APP_NOT_RESPONDING", answer.getString("failureReason"))
    }

    @Test
    fun aFailingRequestStillAnswersTheCallback() {
        initSdk()
        val objectFactory = PhonePeInternal.getObjectFactory()
        val bridge = object : MerchantBridge.Stub() {
            override fun request(apiName: String, constraints: String, packageName: String): String =
                throw RemoteException("wallet app died")
        }
        val answers = CopyOnWriteArrayList<String?>()
        SdkToAppCommunication(objectFactory, AppCommunicationMethod.ShouldShowMandate(objectFactory)) { answers.add(it) }
            .onServiceConnected(service(), bridge)
        awaitUntil { answers.isNotEmpty() }
        // A RemoteException from the bridge still answers the callback once, with null.
        assertEquals(listOf(null), answers)
    }

    @Test
    fun establishBridgeMakesNoRequest() {
        initSdk()
        val bridge = WalletBridge("{}")
        val answers = CopyOnWriteArrayList<String?>()
        val connection = SdkToAppCommunication(PhonePeInternal.getObjectFactory(), AppCommunicationMethod.EstablishBridge) { answers.add(it) }

        connection.onServiceConnected(service(), bridge)
        connection.onServiceDisconnected(service())
        awaitUntil { true }

        // EstablishBridge only connects: nothing is sent and the callback is not called.
        assertTrue(bridge.requests.isEmpty() && answers.isEmpty())
    }
}
