/*
 * Binds to a service in the target payment app and relays one request through its binder
 * interface, delivering at most one response string to requestCallback. startCommunication checks
 * the package signature and tries to bind, and the system then calls onServiceConnected, which
 * runs the request on an IO coroutine. The reply is cached, passed to the callback on the main
 * thread, and the service is then unbound. If the service disconnects or the binding dies while
 * the job is still running, the job is cancelled and a failure is reported instead. All paths
 * share the isResponseSent flag, so the first response wins and later ones are dropped.
 */
package com.valdano.intent.sdk.ppeAppCommunication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.valdano.app.external.sdksupport.MerchantBridge
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.PhonePeInternal
import com.valdano.intent.sdk.core.logger.SdkLogger
import com.valdano.intent.sdk.utils.CommonAnalyticsHelper
import com.valdano.intent.sdk.utils.Utils
import com.valdano.intent.sdk.utils.UtilsKt.orFalse
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SdkToAppCommunication(
    private val objectFactory: ObjectFactory,
    private val method: AppCommunicationMethod,
    private val requestCallback: (String?) -> Unit
) : ServiceConnection {

    /**
     * Set once by sendResponse; it is shared by the binder callbacks, the IO job and the bind
     * loop.
     */
    private var isResponseSent = AtomicBoolean(false)

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

        // Bridge establishment only keeps the binding alive, so no job is started and this path
        // never calls the callback itself.
        when (method.methodName) {
            AppCommunicationMethod.ESTABLISH_BRIDGE -> {
                /* no request is made for bridge establishment */
                return
            }

            else -> {
                callApp(service)
            }
        }

    }

    override fun onServiceDisconnected(name: ComponentName?) {
        SdkLogger.i(TAG, "disconnected")
        this.cancelJobAndSendResponse()
    }

    override fun onBindingDied(name: ComponentName?) {
        SdkLogger.i(TAG, "died")
        this.unbindService()
        this.cancelJobAndSendResponse()
    }

    private fun cancelJobAndSendResponse() {
        // Only a job that is still running gets a failure here. A job that has finished has
        // already sent its response from its finally block. Once the job is cancelled, its
        // withContext call throws before sendResponse runs, so this failure is what the caller
        // receives.
        if (job?.isActive.orFalse()) {
            job?.cancel()
            job = null
            sendFailureResponse(
                AppCommunicationConstants.AppCommunicationFailureReason.APP_NOT_RESPONDING,
                null
            )
        }
    }

    private var job: Job? = null

    fun startCommunication() {
        if (!PhonePeInternal.isPackageSignatureValidForPhonePe(objectFactory)) {
            sendFailureResponse(
                AppCommunicationConstants.AppCommunicationFailureReason.PACKAGE_SIGNATURE_MISMATCHED,
                null
            )
            return
        }

        val intent = Intent().apply {
            setAction(AppCommunicationConstants.MERCHANT_SERVICE_ACTION)
            component = ComponentName(
                Utils.getPhonePePackageName(objectFactory),
                AppCommunicationConstants.MERCHANT_SERVICE_CLASS
            )
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        /*
         retrying binding service if it fails: one attempt plus up to MAX_BIND_SERVICE_RETRIES retries
         */
        for (i in 0..AppCommunicationConstants.MAX_BIND_SERVICE_RETRIES) {
            try {
                // A false return moves on to the next attempt. A true return ends the method, and
                // the response then comes through onServiceConnected.
                if (bindService(intent)) {
                    SdkLogger.i(TAG, "binded, $i, ${Thread.currentThread().name}")
                    return
                }
            } catch (ex: Exception) {
                // Sending the failure sets the flag, so any later response, including one from a
                // later successful bind, is ignored.
                sendFailureResponse(
                    AppCommunicationConstants.AppCommunicationFailureReason.BIND_SERVICE_EXCEPTION,
                    ex.message
                )
                SdkLogger.i(TAG, "not able to bind. communication is not possible", ex)
            }
        }
        // No attempt bound the service, so the caller gets a failure instead of waiting for ever.
        sendFailureResponse(AppCommunicationConstants.AppCommunicationFailureReason.BIND_SERVICE_EXCEPTION, null)
    }

    private fun callApp(service: IBinder?) {

        /* starting coroutine job to call the method of MerchantService and sending response to  callback */
        job = CoroutineScope(Dispatchers.IO).launch {

            // Stays null if the request throws, so the callback then receives null rather than a
            // failure JSON.
            var response: String? = null

            try {
                val apiName = method.methodName
                val constraints = method.constraintsJsonString
                SdkLogger.i(TAG, "Making req : $apiName")
                SdkLogger.d(TAG, "sending constraints: $constraints")

                response = MerchantBridge.Stub.asInterface(service).request(
                    apiName,
                    constraints,
                    objectFactory.getApplicationContext().packageName
                )
                // Runs only when the request returned without throwing.
                objectFactory.cache(apiName, response)
            } catch (ex: Exception) {
                SdkLogger.i(TAG, "error in communication", ex)
            } finally {
                // The callback is always invoked on the main thread, and the service is unbound
                // only after the response has been handed over.
                withContext(Dispatchers.Main) {
                    sendResponse(response)
                }
                unbindService()
            }
        }

    }

    private fun bindService(intent: Intent): Boolean {
        // A null application context becomes false, which counts as a failed bind attempt.
        return (
            objectFactory.getApplicationContext()?.bindService(
                intent,
                this,
                Context.BIND_AUTO_CREATE
            )
        ).orFalse()
    }

    private fun unbindService() {
        try {
            // Unbinding can be reached from both onBindingDied and the job's finally block, so
            // exceptions here are logged instead of thrown.
            objectFactory.getApplicationContext()?.unbindService(this)
        } catch (ex: Exception) {
            SdkLogger.e(TAG, "unable to unbind service", ex)
        }
    }

    private fun sendFailureResponse(
        failureReason: AppCommunicationConstants.AppCommunicationFailureReason,
        message: String?
    ) {
        // For a signature mismatch this yields the RESULT key set to false and FAILURE_REASON set
        // to "PACKAGE_SIGNATURE_MISMATCHED". The message key is added only when the message is not
        // null.
        val responseJsonString = JSONObject().apply {
            put(AppCommunicationConstants.RESULT, false)
            put(AppCommunicationConstants.FAILURE_REASON, failureReason.name)
            message?.let {
                put(AppCommunicationConstants.FAILURE_EXCEPTION_MESSAGE, it)
            }
        }.toString()
        sendResponse(responseJsonString)
    }

    private fun sendResponse(response: String?) {

        // getAndSet makes the check and the update one atomic step, so a main-thread send and a
        // binder-thread send cannot both get past this guard.
        if (isResponseSent.getAndSet(true)) {
            SdkLogger.i(TAG, "response already sent, ignoring $response")
            return
        }

        requestCallback.invoke(response)
        SdkLogger.i(TAG, "sending response back: $response")

        CommonAnalyticsHelper.sendAppResultEvent(result = response)
    }

    companion object {
        private const val TAG = "SdkToApp"
    }

}
