/*
 * Robolectric tests of the app checks against packages the tests install: the installed checks,
 * the wallet version code, the list of other UPI apps, and the answers of isUPIAccountRegistered,
 * isMandateSupported and validateUser in the sandbox and release environments. Each test starts
 * the SDK with initSdk, some with a merchant id set up on the backend stub, and installs packages
 * through the Robolectric package manager shadow.
 */
package com.valdano.intent.sdk

import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.ShouldShowMandateCallbackResult
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.utils.Utils
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import paymentbackend.PaymentBackendStub

@RunWith(RobolectricTestRunner::class)
class AppChecksTest {

    /**
     * These tests call it only after initSdk, since it reads from the current object factory.
     */
    private fun walletPackage() = Utils.getPhonePePackageName(PhonePeInternal.getObjectFactory())

    /** The wallet app, installed resolving upi://pay, signed with a key that is not the wallet maker's. */
    private fun installForeignWallet() {
        installApp(walletPackage())
        // The signing info is replaced on the shadow's stored package info, so later
        // getPackageInfo calls by the SDK see the other signature.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo(walletPackage())
            .signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0badc0de"))) }
    }

    @Test
    fun appChecksFollowTheInstalledApps() {
        initSdk()
        val objectFactory = PhonePeInternal.getObjectFactory()
        val gPay = Utils.getGPayAppPackageName(objectFactory)
        val payTm = Utils.getPayTMAppPackageName(objectFactory)
        // Right after init nothing is installed, so every check is false whether or not the
        // boolean argument is set.
        assertFalse(PhonePe.isPhonePeAppInstalled(false) || PhonePe.isGooglePayAppInstalled(false) || PhonePe.isPayTMAppInstalled(false))
        assertFalse(PhonePe.isPhonePeAppInstalled(true) || PhonePe.isGooglePayAppInstalled(true) || PhonePe.isPayTMAppInstalled(true))
        assertEquals(-1L, PhonePe.getPhonePeAppVersionCode())
        assertTrue(PhonePe.getUpiApps().isEmpty())

        installApp(walletPackage(), scheme = null, versionCode = 420)
        installApp(gPay, versionCode = 7, label = "GPay")
        installApp(payTm, scheme = null)
        installApp("com.example.upi", versionCode = 3, label = "Some UPI")
        assertTrue(PhonePe.isPhonePeAppInstalled(false) && PhonePe.isGooglePayAppInstalled(false) && PhonePe.isPayTMAppInstalled(false))
        assertFalse(PhonePe.isPhonePeAppInstalled(true) || PhonePe.isPayTMAppInstalled(true))
        assertTrue(PhonePe.isGooglePayAppInstalled(true))
        // The version code given at install is what getPhonePeAppVersionCode returns; before
        // installation it was -1.
        assertEquals(420L, PhonePe.getPhonePeAppVersionCode())
        // Only the two packages installed with the default scheme are listed, each with its label
        // and version code; the wallet and payTm, installed with scheme = null, are not.
        assertEquals(
            setOf(Triple(gPay, "GPay", 7L), Triple("com.example.upi", "Some UPI", 3L)),
            PhonePe.getUpiApps().map { Triple(it.packageName, it.applicationName, it.version) }.toSet(),
        )

        // Installing again with the default scheme makes both apps pass the check with true.
        installApp(walletPackage())
        installApp(payTm)
        assertTrue(PhonePe.isPhonePeAppInstalled(true) && PhonePe.isPayTMAppInstalled(true))
    }

    @Test
    fun sdkTypeReachesTheBackendInTheSdkContext() {
        // The SDK type is set before init and reset in finally, so later tests do not send
        // FLUTTER.
        PhonePe.setAdditionalInfo(SDKType.FLUTTER)
        try {
            initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T5-TYPE")
            installApp(walletPackage())
            val answers = CopyOnWriteArrayList<String>()
            PhonePe.checkAvailability(AvailabilityCheckRequest("T5-SDK-TYPE")) { available, reason -> answers.add("$available $reason") }
            awaitUntil { answers.isNotEmpty() }
            // Filtering by path and by the request string picks this call's body out of every
            // request the stub has recorded.
            val body = JSONObject(Backend.stub.requests().last { it.path == PaymentBackendStub.AVAILABILITY_PATH && "T5-SDK-TYPE" in it.body }.body)
            assertEquals("FLUTTER", body.getJSONObject("sdkContext").getString("sdkType"))
        } finally {
            PhonePe.setAdditionalInfo(SDKType.NATIVE)
        }
    }

    @Test
    fun simulatorAnswersAtOnce() {
        initSdk(PhonePeEnvironment.SANDBOX)
        // A plain list and no wait: in the sandbox all three callbacks must already have run when
        // the calls return.
        val answers = mutableListOf<Any>()
        PhonePe.isUPIAccountRegistered { answers.add(it) }
        PhonePe.isMandateSupported { answers.add(it) }
        PhonePe.validateUser("9999999999") { answers.add(it) }
        assertEquals(listOf(true, ShouldShowMandateCallbackResult(true, true), "VALID"), answers)
    }

    @Test
    fun releaseWithoutTheWalletAppAnswersNo() {
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T5-NONE")
        val answers = CopyOnWriteArrayList<Any>()
        PhonePe.isUPIAccountRegistered { answers.add(it) }
        PhonePe.isMandateSupported { answers.add(it) }
        // Without the wallet app the first two answers are in when the calls return; validateUser
        // answers later, hence the wait before reading index 2.
        assertEquals(listOf(false, ShouldShowMandateCallbackResult(false, false)), answers)
        PhonePe.validateUser("9999999999") { answers.add(it) }
        awaitUntil { answers.size == 3 }
        assertEquals("INVALID", answers[2])
    }

    @Test
    fun releaseWithShouldShowOffAnswersTheUpiRegistration() {
        // The config is set on the stub before init, and the test waits for the synced flag
        // because the config arrives after init returns.
        Backend.stub.setConfig("MID-T5-OFF", """{"sdk_config_is_should_show_enabled":false}""")
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T5-OFF")
        val config = PhonePeInternal.getObjectFactory().get(IntentSDKConfig::class.java)
        awaitUntil { !config.isShouldShowEnabled }
        val answers = CopyOnWriteArrayList<Boolean>()
        installApp(walletPackage(), scheme = null)
        PhonePe.isUPIAccountRegistered { answers.add(it) }
        installForeignWallet()
        PhonePe.isUPIAccountRegistered { answers.add(it) }
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun releaseAsksTheWalletAppWhoseSignatureDoesNotMatch() {
        initSdk(PhonePeEnvironment.RELEASE, merchantId = "MID-T5-ASK")
        installForeignWallet()
        // The foreign-signed wallet still passes the installed check with true despite its
        // signature.
        assertTrue(PhonePe.isPhonePeAppInstalled(true))
        val answers = CopyOnWriteArrayList<Any>()
        PhonePe.isUPIAccountRegistered { answers.add(it) }
        PhonePe.isMandateSupported { answers.add(it) }
        PhonePe.validateUser("9999999999") { answers.add(it) }
        awaitUntil { answers.size == 3 }
        // Compared as a set because the three answers may arrive in any order.
        assertEquals(setOf(false, ShouldShowMandateCallbackResult(false, false), "INVALID"), answers.toSet())
    }
}
