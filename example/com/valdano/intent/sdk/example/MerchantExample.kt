package com.valdano.intent.sdk.example

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.valdano.intent.sdk.MerchantActivity
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.PhonePeKt
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.awaitUntil
import com.valdano.intent.sdk.installApp
import com.valdano.intent.sdk.network.NetworkConstants
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import paymentbackend.PaymentBackendStub

/**
 * A merchant app using the SDK, run under Robolectric as the Android host against the stand-in backend:
 * `mvn -q test -Dtest=MerchantExample`. It pays once on the checkout page and once through a UPI app, and prints
 * what the merchant's onActivityResult receives.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantExample {

    @Test
    fun run() {
        val backend = PaymentBackendStub().start()
        System.setProperty(NetworkConstants.BASE_URL_PROPERTY, backend.baseUrl())
        PhonePe.init(RuntimeEnvironment.getApplication(), "MERCHANT1", "example-flow", PhonePeEnvironment.SANDBOX, false, null)
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()

        // The checkout page: the merchant's server made the order and its token; the page completes the payment.
        PhonePeKt.startCheckoutPage(merchant, backend.createOrder("ORDER-1", 10000), "ORDER-1", 1)
        val (checkout, checkoutIntent) = paymentScreen(merchant)
        awaitUntil { checkout.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl } != null }
        val page = checkout.findViewById<WebView>(R.id.webView)
        println("page opened: " + shadowOf(page).lastLoadedUrl)
        val nativeSdk = shadowOf(page).getJavascriptInterface("NativeSDK")
        nativeSdk.javaClass.getMethod("onTransactionComplete", String::class.java)
            .invoke(nativeSdk, """{"statusCode":"SUCCESS","orderId":"ORDER-1"}""")
        printResult(checkout, checkoutIntent, merchant)

        // A UPI app on the device pays the intent URL and answers.
        installApp("com.example.upi", label = "Example UPI")
        val request = TransactionRequest("ORDER-2", backend.createOrder("ORDER-2", 2500), UpiIntentPaymentMode("com.example.upi"))
        PhonePeKt.startTransaction(merchant, request, 2)
        val (upi, upiIntent) = paymentScreen(merchant)
        awaitUntil { shadowOf(upi).peekNextStartedActivityForResult() != null }
        val upiApp = shadowOf(upi).nextStartedActivityForResult.intent
        println("UPI app opened: " + upiApp.`package` + " " + upiApp.dataString)
        shadowOf(upi).receiveResult(upiApp, Activity.RESULT_OK, Intent().putExtra("response", "txnId=UPI1&Status=SUCCESS"))
        printResult(upi, upiIntent, merchant)
        backend.stop()
    }

    /** Android's part: opens the payment screen the merchant started. */
    private fun paymentScreen(merchant: Activity): Pair<Activity, Intent> {
        val intent = shadowOf(merchant).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(B2bPgActivity::class.java, intent).setup().get() to intent
    }

    /** Android's part again: hands the screen's result to the merchant's onActivityResult, then prints it. */
    private fun printResult(screen: Activity, intent: Intent, merchant: MerchantActivity) {
        awaitUntil { screen.isFinishing }
        shadowOf(merchant).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        val result = merchant.results.last()
        println("onActivityResult: requestCode=${result.requestCode} resultCode=${result.resultCode} " +
            "key_txn_result=${result.data?.getStringExtra("key_txn_result")}")
    }
}
