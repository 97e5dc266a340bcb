/*
 * Drives PhonePeUserAccount from the merchant's side. A recording provider keeps every callback as
 * a string, and tests compare the whole sequence. account() creates the merchant activity, builds
 * the account before start, optionally restores saved state, and then starts it. Cases change one
 * condition at a time: stored config, connectivity, installed wallet package, link scheme or
 * signing key. They then check which result code getUserInstruments reports and whether any
 * saved-instruments request reached the stub. Consent flows deliver the wallet app's result to the
 * activity and check the callbacks that follow.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Parcel
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.models.IntentSDKConfig
import com.valdano.intent.sdk.utils.Utils
import java.lang.ref.WeakReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import paymentbackend.PaymentBackendStub.SAVED_INSTRUMENTS_SUFFIX

@RunWith(RobolectricTestRunner::class)
class UserAccountTest {

    /** The merchant's provider: records every callback in the order it arrives. */
    private class Merchant : PhonePeUserAccountProvider {
        /**
         * Entries look like ready:CODE, show, hide:REASON, given or notGiven.
         */
        val calls = mutableListOf<String>()
        /**
         * The last list passed to onInstrumentsReady; it is null until then.
         */
        var instruments: List<Instrument>? = null

        override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
            calls += "ready:$resultCode"
            this.instruments = instruments
        }

        override fun showLinkButton() { calls += "show" }
        override fun hideLinkButton(reason: LinkButtonHideReason) { calls += "hide:$reason" }
        override fun onConsentNotGiven() { calls += "notGiven" }
        override fun onConsentGiven() { calls += "given" }
    }

    /**
     * One recorder per test instance, shared by every account the test builds, so calls
     * accumulates across them.
     */
    private val merchant = Merchant()

    /** The merchant builds the account in onCreate, before its activity is started, as AndroidX requires. */
    private fun account(savedState: Bundle? = null): Pair<MerchantActivity, PhonePeUserAccount> {
        // Only created here; start and resume run after the account exists.
        val controller = Robolectric.buildActivity(MerchantActivity::class.java).create()
        val account = PhonePeUserAccount(merchant, WeakReference(controller.get()))
        // Restored before start, so the account holds its state when the activity begins.
        savedState?.let { account.onRestoreInstanceState(it) }
        controller.start().resume()
        return controller.get() to account
    }

    /**
     * Read from the SDK, so installed packages match what it checks for.
     */
    private fun walletPackage() = Utils.getPhonePePackageName(PhonePeInternal.getObjectFactory())

    private fun awaitCall(call: String) = awaitUntil { call in merchant.calls }

    private fun sdkConfig() = PhonePeInternal.getObjectFactory().get(IntentSDKConfig::class.java)

    @Test
    fun getUserInstrumentsChecksBeforeCallingTheApi() {
        // The SDK counts as initialized once init has given it the application context; before
        // any init that static is null.
        val context = ObjectFactory.applicationContext
        // Put back in finally, since the static outlives this test within the JVM.
        ObjectFactory.applicationContext = null
        try {
            account().second.getUserInstruments("TOKEN")
            awaitCall("ready:SDK_INIT_NOT_CALLED")
        } finally {
            ObjectFactory.applicationContext = context
        }

        Backend.stub.setConfig("UA-OFF", """{"paymentOptions":{"enabled":false}}""")
        assertTrue(initSdk(merchantId = "UA-OFF"))
        awaitUntil { !sdkConfig().isPaymentInstrumentsEnabled }
        val account = account().second
        // Each call stops at its first failing check: an empty token gives INVALID_TOKEN, and no
        // wallet app gives APP_NOT_INSTALLED. With the app installed, the disabled feature gives
        // FEATURE_NOT_ENABLED.
        account.getUserInstruments("")
        account.getUserInstruments("TOKEN")
        // A null scheme installs the app with no link activity.
        installApp(walletPackage(), scheme = null)
        account.getUserInstruments("TOKEN")
        awaitCall("ready:FEATURE_NOT_ENABLED")
        assertEquals(
            listOf("ready:SDK_INIT_NOT_CALLED", "ready:INVALID_TOKEN", "ready:APP_NOT_INSTALLED", "ready:FEATURE_NOT_ENABLED"),
            merchant.calls
        )

        // A stored timeout of 0 ms leaves the API call no time at all.
        Backend.stub.setConfig("UA-TIMEOUT", """{"paymentOptions":{"enabled":true,"timeoutMs":0}}""")
        assertTrue(initSdk(merchantId = "UA-TIMEOUT"))
        // Waits until the 0 ms timeout is stored before relying on it.
        awaitUntil { sdkConfig().paymentInstrumentsApiCallTimeout == 0L }
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        // No active network for this one call, which gives NETWORK_UNAVAILABLE; the network is
        // restored right after.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        account.getUserInstruments("TOKEN")
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // An installed wallet app that can't take the link URL is too old.
        account.getUserInstruments("TOKEN")
        // The ppesim scheme gives the app a link activity, so the next call passes the app check.
        installApp(walletPackage(), scheme = "ppesim")
        // Marks the requests seen so far, so only later ones are checked.
        val calls = Backend.stub.requests().size
        account.getUserInstruments("TOKEN")
        awaitCall("ready:API_TIME_OUT")
        // drop(4) skips the four results asserted above.
        assertEquals(listOf("ready:NETWORK_UNAVAILABLE", "ready:OLD_APP", "ready:API_TIME_OUT"), merchant.calls.drop(4))
        // The timeout result comes without any saved-instruments request reaching the stub.
        assertTrue(Backend.stub.requests().drop(calls).none { it.path.endsWith(SAVED_INSTRUMENTS_SUFFIX) })
    }

    @Test
    fun simulatorConsentFlowLinksAndFetchesInstruments() {
        assertTrue(initSdk(merchantId = "UA-SIM"))
        installApp(walletPackage(), scheme = "ppesim")
        val (activity, account) = account()

        // With the app installed and no consent yet, the fetch asks for the link button.
        account.getUserInstruments("TOKEN-SIM")
        awaitCall("show")

        account.linkPhonePe()
        // A second link while the first is pending gives DUPLICATE_INTENT_LAUNCH, and only one
        // consent intent is taken below.
        account.linkPhonePe()
        awaitCall("ready:DUPLICATE_INTENT_LAUNCH")
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(walletPackage(), consent.`package`)
        assertTrue(consent.dataString!!.startsWith("ppesim://linkinstruments"))

        // The simulator's mapping id is the session id.
        Backend.stub.recordConsent(
            PhonePeInternal.getObjectFactory().sessionId,
            """[{"type":"UPI_ACCOUNT","title":"Bank ••12","logoUrl":"https://logo.example/b.png","accountId":"ACC-12","available":true,"priority":1}]""",
            "{}"
        )
        // With consent recorded on the stub, SUCCESS leads to a fetch that returns ACC-12.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        awaitCall("hide:CONSENT_GRANTED")
        assertEquals(
            listOf("show", "ready:DUPLICATE_INTENT_LAUNCH", "given", "ready:SUCCESS", "hide:CONSENT_GRANTED"),
            merchant.calls
        )
        assertEquals(listOf("ACC-12"), merchant.instruments!!.map { it.accountId })
        // The merchant picks the saved account with the SDK's helpers and pays with it.
        val accounts = PhonePeInstrumentHelper.getBankAccountInstrument(merchant.instruments)!!
        // The only instrument is a UPI account, so there is no one-click instrument.
        assertNull(PhonePeInstrumentHelper.getOneClickInstrument(merchant.instruments))
        val mode = PhonePeInstrumentHelper.getPaymentMode(accounts[0].type, accounts[0].accountId)
        // The mode built from the account puts its id in the first instrumentConstraints entry.
        assertEquals("ACC-12", mode.getJsonRepresentation().getJSONArray("instrumentConstraints").getJSONObject(0).getString("encryptedAccountId"))

        account.linkPhonePe()
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        // Cancelling the consent screen reports notGiven.
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null)
        awaitCall("notGiven")
    }

    @Test
    fun simulatorFetchAndLinkErrorPaths() {
        assertTrue(initSdk(merchantId = "UA-ERR"))
        installApp(walletPackage(), scheme = "ppesim")
        val (activity, account) = account()

        // Linking before any fetch hides the button with INVALID_CONSENT_URL, as the list below
        // shows.
        account.linkPhonePe()
        // The first fetch fails with 500; the next one succeeds and shows the button.
        Backend.stub.failNext(SAVED_INSTRUMENTS_SUFFIX, 500)
        account.getUserInstruments("TOKEN-ERR")
        awaitCall("ready:INVALID_API_RESPONSE")
        account.getUserInstruments("TOKEN-ERR")
        awaitCall("show")

        // The wallet app answers OK but without SUCCESS: the user can't link any more.
        account.linkPhonePe()
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        // RESULT_OK whose Status is not SUCCESS.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra("Status", "FAILURE"))
        awaitCall("hide:CONSENT_LIMIT_BREACHED")
        assertEquals(
            listOf("hide:INVALID_CONSENT_URL", "ready:INVALID_API_RESPONSE", "show", "hide:CONSENT_LIMIT_BREACHED"),
            merchant.calls
        )
    }

    @Test
    fun releaseAsksTheWalletAppForTheMappingId() {
        assertTrue(initSdk(PhonePeEnvironment.RELEASE, merchantId = "UA-REL"))
        installApp(walletPackage(), scheme = "ppe")
        // Signed with a key that is not the wallet app's: the SDK must not talk to it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo(walletPackage())
            .signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0badc0de"))) }
        // Marks the requests seen so far, so only later ones are checked.
        val calls = Backend.stub.requests().size

        account().second.getUserInstruments("TOKEN-REL")
        awaitCall("ready:APP_COMM_FAILED")
        assertTrue(Backend.stub.requests().drop(calls).none { it.path.endsWith(SAVED_INSTRUMENTS_SUFFIX) })
    }

    @Test
    fun restoredAccountStillLinks() {
        assertTrue(initSdk(merchantId = "UA-RESTORE"))
        installApp(walletPackage(), scheme = "ppesim")
        val first = account().second
        first.getUserInstruments("TOKEN-RESTORE")
        awaitCall("show")
        // The restored account must launch exactly this URL.
        val url = JSONObject(Backend.stub.lastRequest(SAVED_INSTRUMENTS_SUFFIX).response).getString("intentUrl")

        // Recreation: the state goes through a parcel, and a new activity builds a new account.
        val parcel = Parcel.obtain()
        // Going through a real parcel makes any value that cannot be parcelled fail here.
        Bundle().also { first.onSaveInstanceState(it) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Sets a class loader that can read the SDK's own parcelable values back.
        val saved = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = ObjectFactory::class.java.classLoader }
        parcel.recycle()
        val (activity, account) = account(saved)

        account.linkPhonePe()
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(walletPackage(), consent.`package`)
        assertEquals(url, consent.dataString)

        // Records consent for the current session id, so the fetch after consent succeeds.
        Backend.stub.recordConsent(PhonePeInternal.getObjectFactory().sessionId)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        awaitCall("ready:SUCCESS")
        // The fetch after consent still uses the first account's token, carried over through the
        // saved state.
        assertEquals("O-Bearer TOKEN-RESTORE", Backend.stub.lastRequest(SAVED_INSTRUMENTS_SUFFIX).header("Authorization"))
    }
}
