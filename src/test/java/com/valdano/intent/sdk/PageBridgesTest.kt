/*
 * Drives the NativeSDK JavaScript bridge of the payment WebView directly. Before each test, a V1
 * PAY_PAGE answer is turned into the SDK's implicit intent and started from the merchant. A
 * B2bPgActivity is then built from that recorded intent and waited on until its WebView has loaded
 * a URL. callBridge invokes a bridge method by reflection with string arguments. nextAnswer waits
 * for the SDK to evaluate a javascript: call to the named callback and splits out its quoted
 * arguments, using seen so that repeated answers to one callback stay distinct.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.webkit.WebView
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page's bridges, played on the page a V1 answer opens. */
@RunWith(RobolectricTestRunner::class)
class PageBridgesTest {

    private lateinit var screen: B2bPgActivity
    private lateinit var webView: WebView
    /**
     * The last script returned by nextAnswer; it is null until the first answer.
     */
    private var seen: String? = null

    @Before
    fun openPage() {
        initSdk()
        val merchant = merchantActivity()
        val answer = """{"success":true,"data":{"instrumentResponse":{"type":"PAY_PAGE",""" +
            """"redirectInfo":{"url":"https://checkout.paygateway.example/pay?orderId=B1","method":"GET"}}}}"""
        // Starting it from the merchant makes Robolectric record the intent, and the screen is
        // then built from that record.
        merchant.startActivityForResult(PhonePe.getImplicitIntent(RuntimeEnvironment.getApplication(), answer, null)!!, 5)
        val started = shadowOf(merchant).nextStartedActivityForResult.intent
        screen = Robolectric.buildActivity(B2bPgActivity::class.java, started).setup().get()
        webView = awaitWebView(screen)
    }

    /** Calls the page-side bridge [method] of NativeSDK with [args]. */
    private fun callBridge(method: String, vararg args: String?) {
        val nativeSdk = shadowOf(webView).getJavascriptInterface("NativeSDK")
        // Every parameter is looked up as String, so only bridge methods taking all-String
        // parameters can be called; a null argument is passed as null.
        nativeSdk.javaClass.getMethod(method, *Array(args.size) { String::class.java }).invoke(nativeSdk, *args)
    }

    /** Waits for the SDK's next answer to the page and returns its arguments (error, response, context, body). */
    private fun nextAnswer(callback: String): List<String> {
        val shadow = shadowOf(webView)
        // lastEvaluatedJavascript keeps the previous script until a new one runs, so only a script
        // different from the last one consumed counts.
        awaitUntil { shadow.lastEvaluatedJavascript.let { it != seen && it?.startsWith("javascript:$callback(") == true } }
        val script = shadow.lastEvaluatedJavascript
        seen = script
        // Captures single-quoted arguments in order, so indexes 0 to 3 are error, response,
        // context and body; an absent error arrives as the quoted text null.
        return Regex("'([^']*)'").findAll(script).map { it.groupValues[1] }.toList()
    }

    /**
     * Page-bound bodies and errors are base64; DEFAULT also accepts line-wrapped input.
     */
    private fun decode(base64: String) = String(Base64.decode(base64, Base64.DEFAULT))

    @Test
    fun getAllUpiAppsAnswersWithTheInstalledApps() {
        installApp("com.example.bhim", versionCode = 7, label = "Bhim")
        installApp("com.example.upipay", versionCode = 12, label = "UpiPay")
        callBridge("getAllUPIApps", "ctx-1", "onApps")
        // The response slot is skipped; only the error, context and base64 body are checked.
        val (error, _, context, body) = nextAnswer("onApps")
        assertEquals("null", error)
        assertEquals("ctx-1", context)
        val apps = JSONArray(decode(body))
        val byPackage = (0 until apps.length()).map { apps.getJSONObject(it) }.associateBy { it.getString("packageName") }
        assertEquals(setOf("com.example.bhim", "com.example.upipay"), byPackage.keys)
        assertEquals("UpiPay", byPackage.getValue("com.example.upipay").getString("appName"))
        // appVersion is the installed version code as a string, 12 here.
        assertEquals("12", byPackage.getValue("com.example.upipay").getString("appVersion"))
    }

    @Test
    fun invokeAppIntentLaunchesTheAppAndHandsItsResultToThePage() {
        installApp("com.example.upipay")
        val data = """{"intentUrl":"upi://pay?pa=m@pg&am=1.00","targetPackageName":"com.example.upipay"}"""
        callBridge("invokeAppIntent", "ctx-2", data, "onIntent")
        val launchAnswer = nextAnswer("onIntent")
        // This first answer reports only the launch; the app's result arrives as a second call to
        // the same callback.
        assertEquals("APP_INTENT_LAUNCH_SUCCESS", JSONObject(decode(launchAnswer[3])).getString("code"))
        val launched = shadowOf(screen).peekNextStartedActivityForResult().intent
        assertEquals("com.example.upipay", launched.`package`)
        assertEquals("upi://pay?pa=m@pg&am=1.00", launched.dataString)

        // Robolectric hands the screen this result as if the launched app had returned it.
        shadowOf(screen).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("response", "Status=SUCCESS"))
        val (_, _, context, body) = nextAnswer("onIntent")
        assertEquals("ctx-2", context)
        assertEquals("RESULT_OK", JSONObject(decode(body)).getString("code"))

        // The user backs out of the app: the page hears RESULT_CANCELLED with the app's answer.
        callBridge("invokeAppIntent", "ctx-3", data, "onIntent")
        // Consumes the launch answer, so the next wait sees the cancellation.
        nextAnswer("onIntent")
        shadowOf(screen).receiveResult(shadowOf(screen).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null)
        val cancelled = JSONObject(decode(nextAnswer("onIntent")[3]))
        assertEquals("RESULT_CANCELLED", cancelled.getString("code"))
        // message is itself JSON text, parsed again to read statusCode.
        assertEquals("FAILED", JSONObject(cancelled.getString("message")).getString("statusCode"))
        // An app that is not installed: the page hears the launch failed.
        callBridge("invokeAppIntent", "ctx-4", data.replace("com.example.upipay", "com.example.absent"), "onMissing")
        val (error, _, _, _) = nextAnswer("onMissing")
        // When the launch fails, the code comes in the error slot as base64 JSON, not in the body.
        assertEquals("APP_INTENT_LAUNCH_FAILED", JSONObject(decode(error)).getString("code"))
    }

    @Test
    fun isOneClickPayPossibleAnswersThePage() {
        callBridge("isOneClickPayPossible", "ctx-5", """{"subEntityId":"SE1","amountToCheck":500}""", "onOcp")
        val (_, _, context, body) = nextAnswer("onOcp")
        assertEquals("ctx-5", context)
        // No genuine wallet app on the device: the check answers false, never true.
        val answer = JSONObject(body)
        assertFalse(answer.getBoolean("result"))
        assertTrue(answer.getString("failureReason").isNotEmpty())
    }
}
