/*
 * A singleton holds the process-wide ObjectFactory and routes SDK helpers through it: callers
 * register it with setObjectFactory, and methods without a factory argument fetch it via
 * getObjectFactory, which throws PhonePeInitException until one is set. Values such as the primer
 * token, flow id, app id and environment are cached into and read from that factory by key.
 * Background work like config sync, event upload, the event-size flush and app communication is
 * launched on new IO-dispatcher coroutine scopes, and failures there are logged rather than
 * rethrown. Other helpers query the PackageManager to list UPI apps, compare the PhonePe app's
 * certificate hash with configured values and reject main-thread calls.
 */
package com.valdano.intent.sdk.core

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Base64
import com.valdano.intent.sdk.api.CalledFromMainThreadException
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.network.MetaApiAuth
import com.valdano.intent.sdk.network.apiHelpers.APIHelperV2
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod
import com.valdano.intent.sdk.ppeAppCommunication.SdkToAppCommunication
import com.valdano.intent.sdk.sharedPrefConfig.AnalyticsManagerConfig
import com.valdano.intent.sdk.utils.CommonAnalyticsHelper
import com.valdano.intent.sdk.utils.Config
import com.valdano.intent.sdk.utils.Constants
import com.valdano.intent.sdk.utils.Utils
import com.valdano.intent.sdk.utils.UtilsKt
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PhonePeInternal {

    /**
     * Shared by every caller; it stays null until setObjectFactory runs, so any lookup without a
     * factory argument throws before then.
     */
    private var objectFactory: ObjectFactory? = null
    var sdkType: SDKType = SDKType.NATIVE

    fun setObjectFactory(objectFactory: ObjectFactory) {
        PhonePeInternal.objectFactory = objectFactory
    }

    @Throws(PhonePeInitException::class)
    fun getObjectFactory(): ObjectFactory {
        return objectFactory ?: throw PhonePeInitException()
    }

    private const val TAG = "PpeInternal"

    /**
     * Builds a UPI pay intent limited to appPackage and returns true only when the resolver finds
     * at least one matching activity; a null list and an empty list both give false.
     */
    fun isAppUpiRegistered(objectFactory: ObjectFactory, appPackage: String): Boolean {
        val upiIntentForResponse = Intent()
        upiIntentForResponse.data = getUPIUri()
        upiIntentForResponse.setPackage(appPackage)

        val resolveInfoList =
            Utils.getResolveInfo(objectFactory, upiIntentForResponse)

        return resolveInfoList != null && resolveInfoList.isNotEmpty()
    }

    private fun getUPIUri(): Uri {
        return Uri.parse(Constants.Uris.UPI_PAY_URI)
    }

    /**
     * True only for SANDBOX and STAGE_SIMULATOR; RELEASE (the default when no environment is
     * cached) and every other value give false.
     */
    fun isSimulator(objectFactory: ObjectFactory): Boolean {
        return when (getPhonePeEnvironment(objectFactory)) {
            PhonePeEnvironment.SANDBOX, PhonePeEnvironment.STAGE_SIMULATOR -> true
            else -> false
        }
    }

    /**
     * Suspends until the config call ends; any Exception is logged at info level and swallowed, so
     * runBackgroundTasksOnInit still goes on to the size check.
     */
    suspend fun syncSdkConfig() {
        try {
            SdkLogger.i(TAG, "syncing config")
            APIHelperV2.syncSdkConfig(getObjectFactory())
        } catch (exception: Exception) {
            SdkLogger.i(TAG, "failure in sync config api", exception)
        }
    }

    /**
     * Returns at once; the upload runs in a new IO scope that nothing keeps a handle to, so it
     * cannot be awaited, and a missing factory only shows up as a logged failure.
     */
    fun syncSdkEvents() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SdkLogger.i(TAG, "syncing events")
                val analyticsManager = getObjectFactory().get(AnalyticsManager::class.java)
                analyticsManager.syncEvents()
            } catch (exception: Exception) {
                SdkLogger.i(TAG, "failure in event api", exception)
            }
        }
    }

    fun runBackgroundTasksOnInit() {
        // Both steps run one after the other in the same coroutine, so the size check starts only
        // after the suspending config sync has returned.
        CoroutineScope(Dispatchers.IO).launch {
            syncSdkConfig()
            checkLocalEventSizeLimit()
        }
    }

    /**
     * When the stored events string is non-blank and AnalyticsManager reports the limit reached,
     * every stored event is deleted and a flushed event is sent; a null or blank store skips the
     * check entirely.
     */
    private fun checkLocalEventSizeLimit() {
        try {
            val allEvents =
                getObjectFactory().get(AnalyticsManagerConfig::class.java).getAllEvents()
            if (!allEvents.isNullOrBlank()) {
                val isEventSizeLimitReached =
                    getObjectFactory().get(AnalyticsManager::class.java)
                        .isLocalEventSizeLimitReached(allEvents)
                if (isEventSizeLimitReached) {
                    SdkLogger.i(TAG, "flushing all events")
                    getObjectFactory().get(AnalyticsManagerConfig::class.java).deleteAllEvents()
                    CommonAnalyticsHelper.sendEventsFlushedEvent()
                }
            }
        } catch (ex: Exception) {
            SdkLogger.i(TAG, "failure while checking local event size limit", ex)
        }
    }

    /**
     * The token is cached before the upload starts, so any getPrimerToken lookup made during that
     * upload sees the new value.
     */
    fun onReceivePrimerToken(token: String) {
        getObjectFactory().cache(Constants.GenericConstants.KEY_PRIMER_TOKEN, token)
        syncSdkEvents()
    }

    /**
     * SANDBOX maps to the simulator package, STAGE_SIMULATOR to the stage simulator package, and
     * anything else, including the RELEASE default, to the regular app package.
     */
    fun getSimulatorPackageName(objectFactory: ObjectFactory): String {
        val config = objectFactory.get(Config::class.java)
        return when (getPhonePeEnvironment(objectFactory)) {
            PhonePeEnvironment.SANDBOX -> config.getPhonePeSimulatorPackageName()
            PhonePeEnvironment.STAGE_SIMULATOR -> config.getPhonePeSimulatorStagePackageName()
            else -> config.getPhonePeAppPackageName()
        }
    }

    /**
     * The id goes through UtilsKt.getAlphaNumericString with 64 before being cached under FLOW_ID,
     * the key getFlowId reads back.
     */
    fun setFlowId(objectFactory: ObjectFactory, flowId: String) {
        objectFactory.cache(
            Constants.EventConstants.FLOW_ID, UtilsKt.getAlphaNumericString(
                flowId, 64
            )
        )
    }

    /**
     * Wraps the callback form in a suspension that resumes with the callback's value, including
     * null for a missing factory; the callback must fire only once, since a second resume throws.
     */
    suspend fun startAppCommunication(
        objectFactory: ObjectFactory?, method: AppCommunicationMethod
    ): String? = suspendCoroutine { cont ->
        startAppCommunication(objectFactory, method) {
            cont.resume(it)
        }
    }

    @JvmStatic
    fun startAppCommunication(
        objectFactory: ObjectFactory?,
        method: AppCommunicationMethod,
        callback: (String?) -> Unit
    ) {
        // A null factory is reported as an SDK exception event and answered synchronously with
        // null, before any started event is sent.
        if (objectFactory == null) {
            CommonAnalyticsHelper.sendSdkExceptionEvent(Constants.SdkExceptionType.NULL_OBJECT_FACTORY)
            callback(null)
            return
        }
        CommonAnalyticsHelper.sendAppCommunicationStartedEvent(method)
        // For a non-null factory the communication runs on an IO coroutine, so the callback
        // arrives asynchronously.
        CoroutineScope(Dispatchers.IO).launch {
            SdkToAppCommunication(objectFactory, method, callback).startCommunication()
        }
    }

    /**
     * A non-blank primer token wins and gives PrimerTokenAuth; otherwise a non-blank app id gives
     * SdkChecksumAuth, and with neither the result is null. It throws PhonePeInitException when no
     * factory is set.
     */
    internal fun getMetaApiAuth(): MetaApiAuth? {
        val primerToken = getPrimerToken()
        val appId = getObjectFactory().get(Constants.MerchantMeta.APP_ID) as String?
        return if (!primerToken.isNullOrBlank()) {
            MetaApiAuth.PrimerTokenAuth(primerToken)
        } else if (!appId.isNullOrBlank()) {
            MetaApiAuth.SdkChecksumAuth(appId)
        } else {
            null
        }
    }

    @Throws(PhonePeInitException::class)
    fun getPrimerToken(objectFactory: ObjectFactory? = null): String? {
        // Uses the given factory when present, else the shared one, which throws when unset.
        val factory = objectFactory ?: getObjectFactory()
        return factory.get(Constants.GenericConstants.KEY_PRIMER_TOKEN) as String?
    }

    fun getFlowId(objectFactory: ObjectFactory): String {
        // Gives an empty string when no flow id was cached.
        return objectFactory.get(Constants.EventConstants.FLOW_ID) as String? ?: ""
    }

    /**
     * validate the phonepe package. Valid means, the package is original
     */
    fun isPackageSignatureValidForPhonePe(objectFactory: ObjectFactory): Boolean {

        try {
            val packageName: String =
                Utils.getPhonePePackageName(objectFactory)
            val signatureStr: String
            val packageInfo: PackageInfo
            // On API 28 and above the certificate comes from signingInfo, on older versions from
            // the signatures array; both take only the first signer, hash it with SHA-1 and
            // Base64-encode without line breaks, so both branches yield the same string for the
            // same certificate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val context = ObjectFactory.applicationContext
                packageInfo = context.packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signature = packageInfo.signingInfo!!.apkContentsSigners[0]
                val messageDigest = MessageDigest.getInstance("SHA-1")
                messageDigest.update(signature.toByteArray())
                signatureStr = String(Base64.encode(messageDigest.digest(), Base64.NO_WRAP))
            } else {
                val context = objectFactory.applicationContext
                packageInfo = context.packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES
                )
                val signature = packageInfo.signatures!![0]
                val messageDigest = MessageDigest.getInstance("SHA-1")
                messageDigest.update(signature.toByteArray())
                signatureStr = Base64.encodeToString(
                    messageDigest.digest(),
                    Base64.NO_WRAP
                )
            }
            val config = objectFactory.get(Config::class.java)
            // Valid when the hash equals any one of the three configured signatures; any exception
            // above, such as a package that is not installed or null signing data, makes the
            // method return false.
            return signatureStr == config.getPPAppDebugPackageSignature() || signatureStr == config.getPPAppReleasePackageSignature() || signatureStr == config.getPPAppInternalPackageSignature()
        } catch (e: Exception) {
            return false
        }
    }

    fun getUpiApps(objectFactory: ObjectFactory): List<UPIApplicationInfo> {
        // Creating a test upi://pay uri (this uri is being used at multiple places) and resolving it without setting a package name
        // The resulting list represents all the upi apps on this android mobile .
        val upiUriIntent = Intent()
        upiUriIntent.data = Config.getUPIUri()
        val resolveInfoList = Utils.getResolveInfo(objectFactory, upiUriIntent)
        val upiApps: MutableList<UPIApplicationInfo> = ArrayList<UPIApplicationInfo>()
        // With a null context or a null resolve list the result is an empty list, not null.
        if (objectFactory.applicationContext != null && resolveInfoList != null) {
            val packageManager = objectFactory.applicationContext.packageManager

            // One entry is added per resolved activity, so an app exposing several matching
            // activities appears more than once.
            for (resolveInfo in resolveInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                val applicationInformation = resolveInfo.activityInfo.applicationInfo

                val applicationName =
                    packageManager.getApplicationLabel(applicationInformation).toString()
                val info = UPIApplicationInfo(
                    packageName,
                    applicationName,
                    Utils.getVersionCode(packageName, objectFactory)
                )
                upiApps.add(info)
            }
        }
        return upiApps
    }

    @JvmStatic
    fun getPhonePeEnvironment(objectFactory: ObjectFactory): PhonePeEnvironment {
        // Falls back to RELEASE when no environment was cached.
        return objectFactory.get(Constants.MerchantMeta.MERCHANT_SDK_ENV) as PhonePeEnvironment?
            ?: PhonePeEnvironment.RELEASE
    }

    fun verifyNotCalledOnMainThread() {
        // Compares the current thread's looper with the main looper; a background thread without a
        // looper gets null and passes the check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLogger.e(TAG, "called on main thread !!")
            throw CalledFromMainThreadException
        } else SdkLogger.d(TAG, "not called on main thread")
    }
}
