/*
 * Runs the SDK's V2 payment screen end to end against the backend stub. The merchant starts a
 * checkout page or a transaction, and the test builds B2bPgActivity from the intent the merchant
 * recorded. It then drives the page bridge, a launched app's result or the back dialog. result
 * waits for the screen to finish and relays its result code and intent to the merchant's
 * onActivityResult, so each case asserts exactly what a merchant receives. The stub's recorded
 * requests and answers tie what the screen loads or launches to what the server sent.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NetBankingPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectDetails
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveRequest
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import com.valdano.intent.sdk.utils.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import paymentbackend.PaymentBackendStub

/** The V2 payment screen: checkout page, typed and primitive transactions, its error paths and back press. */
@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {

    /**
     * Installed through installApp as an app whose activity takes upi links.
     */
    private val upiApp = "com.example.upiapp"
    /**
     * A fresh one is created in setUp after init.
     */
    private lateinit var merchant: MerchantActivity

    @Before
    fun setUp() {
        initSdk()
        merchant = merchantActivity()
    }

    /** Opens the payment screen from the intent the merchant started last. */
    private fun screen(): B2bPgActivity {
        // Peeking leaves the intent on the stack, so returnResult can later take it off and pair
        // it with the screen's result.
        val started = shadowOf(merchant).peekNextStartedActivityForResult().intent
        return Robolectric.buildActivity(B2bPgActivity::class.java, started).setup().get()
    }

    private fun startTransaction(orderId: String, mode: PaymentMode, amountPaise: Long = 1000,
                                 headers: Map<String, String> = emptyMap()): B2bPgActivity {
        // createOrder registers the order with the stub and returns the token this request
        // carries.
        val request = TransactionRequest(orderId, Backend.stub.createOrder(orderId, amountPaise), mode)
        // These headers reach the pay call, as the X-CALLBACK-URL check shows.
        request.setHeaders(headers)
        PhonePeKt.startTransaction(merchant, request, 21)
        return screen()
    }

    /** Waits for the screen to finish and returns what the merchant's onActivityResult got. */
    private fun result(screen: Activity): MerchantActivity.Result {
        awaitUntil { screen.isFinishing }
        // Pops the merchant's started intent and delivers the screen's code and data to it, so
        // results.last() is this screen's outcome.
        returnResult(screen, merchant)
        return merchant.results.last()
    }

    /** The app the screen launched, once it has (taken off Robolectric's one stack of started activities). */
    private fun launched(screen: Activity): Intent {
        // Polled rather than read once, because the launch follows the pay call's answer, which
        // comes back off the main thread.
        awaitUntil { shadowOf(screen).peekNextStartedActivityForResult().intent.action == Intent.ACTION_VIEW }
        return shadowOf(screen).nextStartedActivityForResult.intent
    }

    private fun completeOnPage(screen: Activity, json: String) {
        val nativeSdk = shadowOf(awaitWebView(screen)).getJavascriptInterface("NativeSDK")
        // Calls the completion bridge by reflection, as the page's script would, with the JSON
        // result.
        nativeSdk.javaClass.getMethod("onTransactionComplete", String::class.java).invoke(nativeSdk, json)
    }

    /**
     * Reads one field of the stub's last answer for the path ending in suffix, to compare with
     * what the screen used.
     */
    private fun answered(suffix: String, key: String) = JSONObject(Backend.stub.lastRequest(suffix).response).getString(key)

    @Test
    fun checkoutPageOpensThePayPageAndReturnsItsResult() {
        val token = Backend.stub.createOrder("ORD-CP-1", 4900)
        PhonePeKt.startCheckoutPage(merchant, token, "ORD-CP-1", 31)
        val screen = screen()
        val webView = awaitWebView(screen)

        val call = Backend.stub.lastRequest(PaymentBackendStub.CHECKOUT_PAY_SUFFIX)
        // The checkout call sends the order token with the O-Bearer prefix.
        assertEquals("O-Bearer $token", call.header("Authorization"))
        assertEquals("PAY_PAGE", JSONObject(call.body).getJSONObject("paymentMode").getString("type"))
        // The WebView loads the redirectUrl that the stub returned.
        assertEquals(answered(PaymentBackendStub.CHECKOUT_PAY_SUFFIX, "redirectUrl"), shadowOf(webView).lastLoadedUrl)
        // Each of these five bridges must be registered; the name labels a failing one.
        for (name in listOf("NativeSDK", "NativeStore", "PayPageContext", "SMSManager", "PermissionManager")) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
        // The page reads the SDK context sent with the pay call.
        val pageContext = shadowOf(webView).getJavascriptInterface("PayPageContext")
        val sdkContext = JSONObject(pageContext.javaClass.getMethod("getSdkContext").invoke(pageContext) as String)
        // The page's context and the pay call's sdkContext carry the same sdkVersion.
        assertEquals(JSONObject(call.body).getJSONObject("sdkContext").getString("sdkVersion"), sdkContext.getString("sdkVersion"))
        completeOnPage(screen, """{"statusCode":"SUCCESS","transactionId":"T-CP-1"}""")
        val done = result(screen)
        assertEquals(31, done.requestCode)
        assertEquals(Activity.RESULT_OK, done.resultCode)
        // The merchant's intent carries the page's JSON under key_txn_result.
        assertEquals("T-CP-1", JSONObject(done.data!!.getStringExtra("key_txn_result")!!).getString("transactionId"))

        // The user cancels on the page.
        PhonePeKt.startCheckoutPage(merchant, Backend.stub.createOrder("ORD-CP-2", 100), "ORD-CP-2", 32)
        val cancelled = screen()
        completeOnPage(cancelled, """{"statusCode":"USER_CANCEL"}""")
        val back = result(cancelled)
        // USER_CANCEL maps to RESULT_CANCELED, but the page's JSON still comes back.
        assertEquals(Activity.RESULT_CANCELED, back.resultCode)
        assertEquals("USER_CANCEL", JSONObject(back.data!!.getStringExtra("key_txn_result")!!).getString("statusCode"))
    }

    @Test
    fun upiIntentOpensTheTargetAppAndReturnsItsResult() {
        installApp(upiApp)
        // 1250 is the order amount in paise; the header is expected on the pay call.
        val screen = startTransaction("ORD-UI-1", UpiIntentPaymentMode(upiApp), 1250, mapOf("X-CALLBACK-URL" to "https://m.example/cb"))
        val app = launched(screen)
        val call = Backend.stub.lastRequest(PaymentBackendStub.PAYMENTS_PAY_SUFFIX)
        assertEquals("https://m.example/cb", call.header("X-CALLBACK-URL"))
        assertEquals(upiApp, JSONObject(call.body).getJSONObject("paymentMode").getString("targetApp"))
        assertEquals(upiApp, app.`package`)
        // The app is opened with the stub's intentUrl as its data.
        assertEquals(answered(PaymentBackendStub.PAYMENTS_PAY_SUFFIX, "intentUrl"), app.dataString)
        // The app's response extra reaches the merchant as the same plain string, not JSON.
        shadowOf(screen).receiveResult(app, Activity.RESULT_OK, Intent().putExtra("response", "txnId=U1&Status=SUCCESS"))
        val done = result(screen)
        assertEquals(21, done.requestCode)
        assertEquals(Activity.RESULT_OK, done.resultCode)
        assertEquals("txnId=U1&Status=SUCCESS", done.data!!.getStringExtra("key_txn_result"))

        // A target app that is not on the device.
        val missing = result(startTransaction("ORD-UI-2", UpiIntentPaymentMode("com.example.absent")))
        assertEquals(Activity.RESULT_CANCELED, missing.resultCode)
        assertEquals("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", missing.data!!.getStringExtra("key_error_code"))
    }

    @Test
    fun ppeIntentOpensTheWalletApp() {
        // Read from the SDK, so the installed app is the one it will look for.
        val wallet = Utils.getPhonePePackageName(PhonePeInternal.getObjectFactory())
        installApp(wallet)
        val screen = startTransaction("ORD-PP-1", PpeIntentPaymentMode(SelectedInstrument.Account("ACC-7")))
        val app = launched(screen)
        val mode = JSONObject(Backend.stub.lastRequest(PaymentBackendStub.PAYMENTS_PAY_SUFFIX).body).getJSONObject("paymentMode")
        // The chosen account goes into the pay call as encryptedAccountId of the first
        // instrumentConstraints entry.
        assertEquals("ACC-7", mode.getJSONArray("instrumentConstraints").getJSONObject(0).getString("encryptedAccountId"))
        assertEquals(wallet, app.`package`)
        assertEquals(answered(PaymentBackendStub.PAYMENTS_PAY_SUFFIX, "intentUrl"), app.dataString)
        shadowOf(screen).receiveResult(app, Activity.RESULT_OK, Intent().putExtra("response", "txnId=P1&Status=SUCCESS"))
        assertEquals("txnId=P1&Status=SUCCESS", result(screen).data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun collectAnswersOkAndNetBankingOpensTheBankPage() {
        // Collect launches nothing; the screen finishes with RESULT_OK and the text OK.
        val collect = result(startTransaction("ORD-CO-1", UpiCollectPaymentMode(UpiCollectDetails.VPA("payer@bank"))))
        assertEquals(Activity.RESULT_OK, collect.resultCode)
        assertEquals("OK", collect.data!!.getStringExtra("key_txn_result"))

        val bank = startTransaction("ORD-NB-1", NetBankingPaymentMode("HDFC"))
        val page = shadowOf(awaitWebView(bank)).lastLoadedUrl
        // Net banking loads the stub's redirectUrl in the WebView, with the bank id carried as
        // bankId.
        assertEquals(answered(PaymentBackendStub.PAYMENTS_PAY_SUFFIX, "redirectUrl"), page)
        assertTrue(page.contains("bankId=HDFC"))
    }

    @Test
    fun primitiveRequestRunsToTheTargetAppsResult() {
        installApp(upiApp)
        // The primitive request carries raw JSON; the target package is a separate fourth
        // constructor argument.
        val requestJson = """{"paymentMode":{"type":"UPI_INTENT","targetApp":"$upiApp"}}"""
        val token = Backend.stub.createOrder("ORD-PR-1", 500)
        PhonePeKt.startTransaction(merchant, PrimitiveRequest("ORD-PR-1", token, requestJson, upiApp), 41)
        val screen = screen()
        val app = launched(screen)
        assertEquals(upiApp, app.`package`)
        // 500 paise appear as am=5.00 in the UPI link.
        assertTrue(app.dataString!!.contains("am=5.00"))
        shadowOf(screen).receiveResult(app, Activity.RESULT_CANCELED, null)
        val done = result(screen)
        assertEquals(41, done.requestCode)
        assertEquals(Activity.RESULT_CANCELED, done.resultCode)
        // A cancelled app with no data maps to RESULT_CANCELED plus a FAILED statusCode JSON.
        assertEquals("FAILED", JSONObject(done.data!!.getStringExtra("key_txn_result")!!).getString("statusCode"))

        // An intent answer with no target app to open it in.
        PhonePeKt.startTransaction(merchant, PrimitiveRequest("ORD-PR-2", Backend.stub.createOrder("ORD-PR-2", 500), requestJson), 42)
        // Without the fourth argument, the UPI_INTENT answer has no package to open in.
        assertEquals("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", result(screen()).data!!.getStringExtra("key_error_code"))
    }

    @Test
    fun apiFailureUnparsableAnswerAndRejectedUrlReachTheMerchantAsErrors() {
        // The next checkout call answers 500.
        Backend.stub.failNext(PaymentBackendStub.CHECKOUT_PAY_SUFFIX, 500)
        PhonePeKt.startCheckoutPage(merchant, Backend.stub.createOrder("ORD-ER-1", 100), "ORD-ER-1", 51)
        val failed = result(screen()).data!!
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", failed.getStringExtra("key_error_code"))
        // The server's error message is passed inside the key_error_result JSON.
        assertEquals(answered(PaymentBackendStub.CHECKOUT_PAY_SUFFIX, "message"),
            JSONObject(failed.getStringExtra("key_error_result")!!).getString("message"))

        val context = RuntimeEnvironment.getApplication()
        // getImplicitIntent still returns an intent; the parse failure only shows up in the
        // screen's result.
        merchant.startActivityForResult(PhonePe.getImplicitIntent(context, "not a pay answer", upiApp)!!, 52)
        val unparsable = result(screen()).data!!
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", unparsable.getStringExtra("key_error_code"))

        // Both are refused: one is plain http, and the other's host only begins with the expected
        // host name.
        for (page in listOf("http://checkout.paygateway.example/pay", "https://checkout.paygateway.example.evil.example/pay")) {
            val answer = """{"success":true,"data":{"instrumentResponse":{"type":"PAY_PAGE","redirectInfo":{"url":"$page"}}}}"""
            merchant.startActivityForResult(PhonePe.getImplicitIntent(context, answer, upiApp)!!, 53)
            val rejected = result(screen()).data!!
            assertEquals("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", rejected.getStringExtra("key_error_code"))
            // The refused URL itself comes back as the error result.
            assertEquals(page, rejected.getStringExtra("key_error_result"))
        }
    }

    @Test
    fun recreatedScreenNeitherCallsAgainNorRelaunchesTheApp() {
        installApp(upiApp)
        PhonePeKt.startTransaction(merchant, TransactionRequest("ORD-RC-1", Backend.stub.createOrder("ORD-RC-1", 700), UpiIntentPaymentMode(upiApp)), 71)
        val started = shadowOf(merchant).peekNextStartedActivityForResult().intent
        val controller = Robolectric.buildActivity(B2bPgActivity::class.java, started).setup()
        val app = launched(controller.get())
        // Counts pay calls before recreation, to show that none is added after it.
        val calls = Backend.stub.requests().count { it.path.endsWith(PaymentBackendStub.PAYMENTS_PAY_SUFFIX) }
        // Destroys the screen and rebuilds it with its saved state.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(calls, Backend.stub.requests().count { it.path.endsWith(PaymentBackendStub.PAYMENTS_PAY_SUFFIX) })
        // The merchant's intent is still on top of the shared stack, so the recreated screen
        // launched nothing new.
        assertEquals(started, shadowOf(merchant).peekNextStartedActivityForResult().intent)
        // The app's answer reaches the recreated screen and the merchant.
        shadowOf(controller.get()).receiveResult(app, Activity.RESULT_OK, Intent().putExtra("response", "txnId=R1&Status=SUCCESS"))
        val done = result(controller.get())
        assertEquals(71, done.requestCode)
        assertEquals("txnId=R1&Status=SUCCESS", done.data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun backPressAsksAndYesEndsTheScreen() {
        PhonePeKt.startCheckoutPage(merchant, Backend.stub.createOrder("ORD-BP-1", 100), "ORD-BP-1", 61)
        val screen = screen()
        awaitWebView(screen)
        // Back press shows a confirmation dialog instead of finishing.
        screen.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.payment_cancel_confirmation),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(screen.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // Declining keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        awaitUntil { !dialog.isShowing }
        assertFalse(screen.isFinishing)

        screen.onBackPressed()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.yes), again.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Confirming finishes the screen; the merchant gets RESULT_CANCELED with no intent.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val done = result(screen)
        assertEquals(Activity.RESULT_CANCELED, done.resultCode)
        assertNull(done.data)
    }
}
