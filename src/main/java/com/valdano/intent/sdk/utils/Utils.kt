/*
 * Shared helpers for null defaults, string and JSON cleanup, LiveData wiring, view visibility, SDK
 * level checks and environment-based REST URLs.
 */
package com.valdano.intent.sdk.utils

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.network.NetworkConstants
import org.json.JSONObject

object UtilsKt {

    /**
     * Matches the release constant ignoring case.
     */
    fun String.isBuildTypeRelease(): Boolean = this.equals(Constants.GenericConstants.RELEASE, true)

    @JvmStatic
    fun getRestUrlWithSimulatorSupport(
        objectFactory: ObjectFactory,
        apiPath: String,
        endpoint: String
    ): String {
        // Simulator environments use a fixed sandbox path instead of the given api path
        val baseUrl = when (PhonePeInternal.getPhonePeEnvironment(objectFactory)) {
            // For example, apiPath "/v1" and endpoint "/pay" give the production base followed by
            // "/v1/pay"; both simulator cases drop apiPath.
            PhonePeEnvironment.RELEASE -> NetworkConstants.Server.API_PRODUCTION.baseUrl + apiPath
            PhonePeEnvironment.SANDBOX -> NetworkConstants.Server.SIMULATOR_UAT.baseUrl + "/apis/pg-sandbox"
            PhonePeEnvironment.STAGE -> NetworkConstants.Server.API_STAGE.baseUrl + apiPath
            PhonePeEnvironment.STAGE_SIMULATOR -> NetworkConstants.Server.SIMULATOR_STAGE.baseUrl + "/apis/pg-sandbox"
        }
        return baseUrl + endpoint
    }

    /**
     * Null counts as not live, as does an activity that is finishing or already destroyed.
     */
    fun Activity?.isActivityLive() = when {
        this == null -> false
        else -> !(this.isDestroyed || this.isFinishing)
    }

    fun Boolean?.orFalse() = this ?: false

    fun Boolean?.orTrue() = this ?: true

    fun Int?.orZero() = this ?: 0

    fun Long?.orZero() = this ?: 0L

    fun String?.orFalseString() = this ?: "false"

    fun String?.or(otherString: String) = this ?: otherString

    /**
     * optString yields an empty string for a missing key and "null" for a JSON null, so both, and
     * blanks, come back as Kotlin null.
     */
    fun JSONObject.optJSString(key: String): String? {
        return this.optString(key)
            .takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Example: "ab-12 c" with maxLength 3 gives "ab1"; without maxLength the cleaned text is never
     * cut.
     */
    fun getAlphaNumericString(data: String, maxLength: Int? = null): String {
        return data.replace(Regex("[^A-Za-z0-9]"), "")
            .take(maxLength ?: data.length)
    }

    @ChecksSdkIntAtLeast(parameter = 0)
    fun isAppSDKVersionGreaterThan(buildSdkVersion: Int): Boolean {
        // An equal SDK level also returns true.
        return Build.VERSION.SDK_INT >= buildSdkVersion
    }

    // To observe liveData in Fragment
    fun <T> Fragment.observe(liveData: LiveData<T>, callback: (T?) -> Unit) {
        // Bound to the view lifecycle, so call it after the view exists; delivery stops when the
        // view is destroyed.
        liveData.observe(viewLifecycleOwner) { callback(it) }
    }

    // To combine 2 live data into one
    fun <T, K, R> LiveData<T>.combineWith(liveData: LiveData<K>, block: (T?, K?) -> R): LiveData<R> {
        val result = MediatorLiveData<R>()
        // Either source recomputes from both latest values, which may be null until that source
        // has emitted.
        result.addSource(this) { result.value = block(this.value, liveData.value) }
        result.addSource(liveData) { result.value = block(this.value, liveData.value) }
        return result
    }

    fun View.visibleOrGone(isVisible: Boolean) {
        visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
