package com.valdano.intent.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.network.NetworkConstants
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import paymentbackend.PaymentBackendStub

/** The merchant app's part: an activity that starts SDK flows and keeps what its onActivityResult receives. */
class MerchantActivity : AppCompatActivity() {
    class Result(val requestCode: Int, val resultCode: Int, val data: Intent?)

    val results = mutableListOf<Result>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        results.add(Result(requestCode, resultCode, data))
    }
}

/** The backend stand-in, started once per test JVM; the SDK is pointed at it through its base-URL setting. */
object Backend {
    val stub: PaymentBackendStub by lazy {
        PaymentBackendStub().start().also { System.setProperty(NetworkConstants.BASE_URL_PROPERTY, it.baseUrl()) }
    }
}

fun initSdk(
    environment: PhonePeEnvironment = PhonePeEnvironment.SANDBOX,
    merchantId: String = "MID1",
    appId: String? = null,
): Boolean {
    Backend.stub
    return PhonePe.init(RuntimeEnvironment.getApplication(), merchantId, "flow-1", environment, true, appId)
}

fun merchantActivity(): MerchantActivity = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()

/**
 * Registers an app in Robolectric's package manager, with an activity for [scheme] links (a UPI app
 * answers `upi://pay`) when [scheme] is given.
 */
fun installApp(packageName: String, scheme: String? = "upi", versionCode: Long = 1, label: String = packageName) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val applicationInfo = ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
    }
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        this.applicationInfo = applicationInfo
        longVersionCode = versionCode
    })
    if (scheme != null) {
        val component = ComponentName(packageName, "$packageName.PayActivity")
        packageManager.addOrUpdateActivity(ActivityInfo().apply {
            this.packageName = packageName
            name = component.className
            this.applicationInfo = applicationInfo
            exported = true
        })
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }
}

/** Runs the main looper until [condition] holds; background work (IO coroutines, HTTP) runs on its own threads. */
fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Hands an activity's result back to the one that started it, as Android does, and returns the started intent. */
fun returnResult(from: Activity, to: Activity): Intent {
    val started = shadowOf(to).nextStartedActivityForResult
    shadowOf(to).receiveResult(started.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    return started.intent
}

/** The payment page's WebView once [screen] has opened it and loaded its URL. */
fun awaitWebView(screen: Activity): WebView {
    awaitUntil { screen.findViewById<WebView>(R.id.webView) != null }
    val webView = screen.findViewById<WebView>(R.id.webView)
    awaitUntil { shadowOf(webView).lastLoadedUrl != null }
    return webView!!
}
