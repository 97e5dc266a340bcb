package com.valdano.intent.sdk

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.valdano.intent.sdk.api.B2BPGRequestBuilder
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class V1FlowTest {

    private val upiApp = "com.example.upiapp"

    @Before
    fun setUp() {
        initSdk()
        installApp(upiApp)
    }

    private fun data(txnId: String, instrument: String) = Base64.encodeToString(
        """{"merchantId":"MID1","merchantTransactionId":"$txnId","amount":1250,"paymentInstrument":$instrument}"""
            .toByteArray(), Base64.NO_WRAP
    )

    private fun payCalls() = Backend.stub.requests().count { !it.path.startsWith("/apis/pg-ingestion") && !it.path.startsWith("/apis/pg-meta") }

    /** Starts the SDK's intent from the merchant, as a merchant does, and opens the screen it names. */
    private fun open(merchant: MerchantActivity, intent: Intent): B2bPgActivity {
        merchant.startActivityForResult(intent, 11)
        val started = shadowOf(merchant).peekNextStartedActivityForResult().intent
        return Robolectric.buildActivity(B2bPgActivity::class.java, started).setup().get()
    }

    @Test
    fun requestIsPostedWithChecksumAndItsUpiIntentOpensTheTargetApp() {
        val merchant = merchantActivity()
        val request = B2BPGRequestBuilder()
            .setData(data("MT-V1-1", """{"type":"UPI_INTENT","targetApp":"$upiApp"}"""))
            .setChecksum("sum###1")
            .setUrl("/pg/v1/pay")
            .setHeaders(hashMapOf("X-CALLBACK-URL" to "https://merchant.example/cb"))
            .build()
        val screen = open(merchant, PhonePe.getImplicitIntent(RuntimeEnvironment.getApplication(), request, upiApp)!!)
        // Started activities form one stack: the app's launch lands on top of the merchant's.
        awaitUntil { shadowOf(screen).peekNextStartedActivityForResult().intent.scheme == "upi" }

        val call = Backend.stub.requests().single { it.body.contains(request.data!!) }
        assertEquals("/apis/pg-sandbox/pg/v1/pay", call.path)
        assertEquals("sum###1", call.header("X-VERIFY"))
        assertEquals("https://merchant.example/cb", call.header("X-CALLBACK-URL"))
        assertEquals(request.data, JSONObject(call.body).getString("request"))

        val launched = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(upiApp, launched.`package`)
        assertTrue(launched.dataString!!.startsWith("upi://pay?"))
        assertTrue(launched.dataString!!.contains("am=12.50"))
        // The UPI app answers; its response reaches the merchant.
        shadowOf(screen).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("response", "txnId=T1&Status=SUCCESS"))
        awaitUntil { screen.isFinishing }
        returnResult(screen, merchant)
        val result = merchant.results.single()
        assertEquals(11, result.requestCode)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("txnId=T1&Status=SUCCESS", result.data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun givenResponseIsActedOnWithoutACall() {
        val before = payCalls()
        val merchant = merchantActivity()
        val response = """{"success":true,"code":"PAYMENT_INITIATED","data":{"instrumentResponse":""" +
            """{"type":"PAY_PAGE","redirectInfo":{"url":"https://checkout.paygateway.example/pay?orderId=MT9","method":"GET"}}}}"""
        val screen = open(merchant, PhonePe.getImplicitIntent(RuntimeEnvironment.getApplication(), response, upiApp)!!)
        val webView = awaitWebView(screen)
        assertEquals("https://checkout.paygateway.example/pay?orderId=MT9", shadowOf(webView).lastLoadedUrl)
        assertEquals(before, payCalls())
        // The page completes the payment through its bridge.
        val nativeSdk = shadowOf(webView).getJavascriptInterface("NativeSDK")
        nativeSdk.javaClass.getMethod("onTransactionComplete", String::class.java)
            .invoke(nativeSdk, """{"statusCode":"SUCCESS","transactionId":"T9"}""")
        awaitUntil { screen.isFinishing }
        returnResult(screen, merchant)
        val result = merchant.results.single()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("SUCCESS", JSONObject(result.data!!.getStringExtra("key_txn_result")!!).getString("statusCode"))
    }

    /** Runs a screen that ends by itself and returns what the merchant receives. */
    private fun resultOf(merchant: MerchantActivity, intent: Intent): MerchantActivity.Result {
        val screen = open(merchant, intent)
        awaitUntil { screen.isFinishing }
        returnResult(screen, merchant)
        return merchant.results.last()
    }

    @Test
    fun collectRequestAnswersOk() {
        val collect = B2BPGRequestBuilder().setData(data("MT-V1-2", """{"type":"UPI_COLLECT","vpa":"a@b"}"""))
            .setChecksum("sum###2").setUrl("/pg/v1/pay").build()
        val result = resultOf(merchantActivity(), PhonePe.getImplicitIntent(RuntimeEnvironment.getApplication(), collect, upiApp)!!)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("OK", result.data!!.getStringExtra("key_txn_result"))
    }

    @Test
    fun unsetOrNonBase64DataStillBuildsARequest() {
        assertNull(B2BPGRequestBuilder().setUrl("/pg/v1/pay").build().data)
        assertEquals("not base64!", B2BPGRequestBuilder().setData("not base64!").setUrl("/pg/v1/pay").build().data)
    }

    @Test
    fun failuresReachTheMerchantAsErrorCodes() {
        val merchant = merchantActivity()
        val context = RuntimeEnvironment.getApplication()
        fun errorOf(intent: Intent) = resultOf(merchant, intent).let {
            assertEquals(Activity.RESULT_CANCELED, it.resultCode)
            it.data!!.getStringExtra("key_error_code")
        }
        // No checksum: no X-VERIFY goes out, the backend refuses.
        val unsigned = B2BPGRequestBuilder().setData(data("MT-V1-3", """{"type":"UPI_COLLECT"}""")).setUrl("/pg/v1/pay").build()
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", errorOf(PhonePe.getImplicitIntent(context, unsigned, upiApp)!!))
        assertNull(Backend.stub.requests().single { it.body.contains(unsigned.data!!) }.header("X-VERIFY"))
        // A failed or unreadable answer.
        val refused = """{"success":false,"code":"BAD_REQUEST"}"""
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", errorOf(PhonePe.getImplicitIntent(context, refused, upiApp)!!))
        assertEquals(refused, merchant.results.last().data!!.getStringExtra("key_error_result"))
        // An intent answer for an app that is absent, or with no app named.
        val intentAnswer = """{"success":true,"data":{"instrumentResponse":{"type":"UPI_INTENT","intentUrl":"upi://pay?pa=m@pg"}}}"""
        assertEquals("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME",
            errorOf(PhonePe.getImplicitIntent(context, intentAnswer, "com.example.absent")!!))
        assertEquals("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", errorOf(PhonePe.getImplicitIntent(context, intentAnswer, null)!!))
    }
}
