package com.valdano.intent.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdano.intent.sdk.BuildConfig;
import com.valdano.intent.sdk.api.models.PhonePeEnvironment;
import com.valdano.intent.sdk.api.models.SDKType;
import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.PhonePeInternal;
import com.valdano.intent.sdk.core.logger.SdkLogger;
import com.valdano.intent.sdk.models.IntentSDKConfig;
import com.valdano.intent.sdk.models.SDKContext;
import com.valdano.intent.sdk.network.NetworkUtils;
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstants;
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationConstraint;
import com.valdano.intent.sdk.ppeAppCommunication.AppCommunicationMethod;
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity;
import com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgFlow;
import com.valdano.intent.sdk.utils.CommonAnalyticsHelper;
import com.valdano.intent.sdk.utils.Constants;
import com.valdano.intent.sdk.utils.EventUtils;
import com.valdano.intent.sdk.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PhonePe {
    private static final String TAG = "PhonePe";

    @MerchantAPI
    public static boolean init(@NonNull Context context, @NonNull String merchantId, @NonNull String flowId,
                               @NonNull PhonePeEnvironment phonePeEnvironment, @Nullable Boolean enableLogging, @Nullable String appId) {
        // A null enableLogging is treated as false, so logging is on only when the caller passes
        // Boolean.TRUE.
        return PhonePeKt.init(context, merchantId, flowId, phonePeEnvironment, Boolean.TRUE.equals(enableLogging), appId);
    }

    @MerchantAPI
    public static void setAdditionalInfo(SDKType sdkType) {
        PhonePeInternal.INSTANCE.setSdkType(sdkType);
    }

    @MerchantAPI
    @Nullable
    public static Intent getImplicitIntent(Context context, @NonNull B2BPGRequest b2BPGRequest, String packagename) throws PhonePeInitException {
        Map<String, String> data = new HashMap<>();
        data.put(Constants.EventConstants.KEY_MERCHANT_REQUEST, b2BPGRequest.toString());
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.PG_PAY, data);
        return getIntentForB2bPgV1(context, b2BPGRequest, packagename);
    }

    @MerchantAPI
    @Nullable
    public static Intent getImplicitIntent(Context context, @NonNull String b2bPGResponse, String packagename) throws PhonePeInitException {
        Map<String, String> data = new HashMap<>();
        data.put(Constants.EventConstants.KEY_MERCHANT_REQUEST, b2bPGResponse);
        data.put(Constants.EventConstants.PACKAGE_NAME, packagename);
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.PG_PAY_DIRECT, data);
        // The request argument is deliberately null here; the response string added below is what
        // this intent carries instead.
        Intent b2bPgIntent = getIntentForB2bPgV1(context, null, packagename);
        b2bPgIntent.putExtra(Constants.BundleConstants.KEY_B2B_PG_RESPONSE, b2bPGResponse);
        return b2bPgIntent;
    }

    /**
     * Every public method that reaches the object factory declares PhonePeInitException, since
     * this call can throw it.
     */
    private static ObjectFactory getObjectFactory() throws PhonePeInitException {
        return PhonePeInternal.INSTANCE.getObjectFactory();
    }


    @MerchantAPI
    public static String getSDKVersion() {
        return BuildConfig.SDK_VERSION;
    }

    /**
     * Returns a boolean value based on the if PhonePe is installed and if UPI account is
     * already registered using that app
     *
     * @param checkWithUpiRegistrationStatus If this is set to `true` then sdk first checks the installed state of the app and then asks whether or not UPI account is registered in that app.
     *                                       If set to `false` returns whether or not the app is installed.
     * @return A boolean value. Returns `true` if PhonePe is installed (and, when checked, UPI registered). `false` otherwise.
     */

    @MerchantAPI
    public static boolean isPhonePeAppInstalled(boolean checkWithUpiRegistrationStatus) throws PhonePeInitException {
        // The && short-circuits, so the app is asked about UPI registration only after it is found
        // installed.
        if (checkWithUpiRegistrationStatus)
            return Utils.isPhonePeAppInstalled(getObjectFactory()) && PhonePeInternal.INSTANCE.isAppUpiRegistered(getObjectFactory(), Utils.getPhonePePackageName(getObjectFactory()));
        else
            return Utils.isPhonePeAppInstalled(getObjectFactory());
    }

    /**
     * Returns a boolean value based on the if GPay is installed and if UPI account is
     * already registered using that app
     *
     * @param checkWithUpiRegistrationStatus If this is set to `true` then sdk first checks the installed state of the app and then asks whether or not UPI account is registered in that app.
     *                                       If set to `false` returns whether or not the app is installed.
     * @return A boolean value. Returns `true` if GPay is installed (and, when checked, UPI registered). `false` otherwise.
     */

    @MerchantAPI
    public static boolean isGooglePayAppInstalled(boolean checkWithUpiRegistrationStatus) throws PhonePeInitException {
        if (checkWithUpiRegistrationStatus)
            return Utils.isGooglePayAppInstalled(getObjectFactory()) && PhonePeInternal.INSTANCE.isAppUpiRegistered(getObjectFactory(), Utils.getGPayAppPackageName(getObjectFactory()));
        else
            return Utils.isGooglePayAppInstalled(getObjectFactory());
    }

    /**
     * Returns a boolean value based on the if PayTM is installed and if UPI account is
     * already registered using that app
     *
     * @param checkWithUpiRegistrationStatus If this is set to `true` then sdk first checks the installed state of the app and then asks whether or not UPI account is registered in that app.
     *                                       If set to `false` returns whether or not the app is installed.
     * @return A boolean value. Returns `true` if PayTM is installed (and, when checked, UPI registered). `false` otherwise.
     */

    @MerchantAPI
    public static boolean isPayTMAppInstalled(boolean checkWithUpiRegistrationStatus) throws PhonePeInitException {
        if (checkWithUpiRegistrationStatus)
            return Utils.isPayTMAppInstalled(getObjectFactory()) && PhonePeInternal.INSTANCE.isAppUpiRegistered(getObjectFactory(), Utils.getPayTMAppPackageName(getObjectFactory()));
        else
            return Utils.isPayTMAppInstalled(getObjectFactory());
    }
    /**
     * It checks whether PhonePe/PhonePe Simulator app is installed on the device and also checks whether a UPI account is registered using this app.
     * Based on this two things it returns the result to the caller. This is a much stricter method than simply checking for whether PhonePe app is installed or not.
     *
     * @param showPhonePeCallback This is the callback that we get notified with the data we check.
     */
    @MerchantAPI
    public static void isUPIAccountRegistered(ShowPhonePeCallback showPhonePeCallback) throws PhonePeInitException {
        Map<String, String> data = new HashMap<>();
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.IS_UPI_ACCOUNT_REGISTERED, data);
        // The simulator short-circuits all checks and always reports a positive result.
        if (PhonePeInternal.INSTANCE.isSimulator(getObjectFactory())) {
            sendIsUpiAccountRegisteredCallbackResponse(true, true, showPhonePeCallback);
        } else if (Utils.isPhonePeAppInstalled(getObjectFactory())) {
            boolean isAppUpiRegistered = PhonePeInternal.INSTANCE.isAppUpiRegistered(getObjectFactory(), Utils.getPhonePePackageName(getObjectFactory()));
            IntentSDKConfig intentSDKConfig = getObjectFactory().get(IntentSDKConfig.class);
            // With should-show enabled, the response is delayed until the app answers; otherwise
            // should-show is taken as true.
            if (intentSDKConfig.getIsShouldShowEnabled()) {
                shouldShow(isShouldShowPhonepeValue -> {
                    try {
                        sendIsUpiAccountRegisteredCallbackResponse(isShouldShowPhonepeValue, isAppUpiRegistered, showPhonePeCallback);
                    } catch (Exception e) {
                        CommonAnalyticsHelper.sendSdkErrorEvent(e.getMessage());
                        sendIsUpiAccountRegisteredCallbackResponse(false, false, showPhonePeCallback);
                    }
                });
            } else {
                sendIsUpiAccountRegisteredCallbackResponse(true, isAppUpiRegistered, showPhonePeCallback);
            }
        } else {
            CommonAnalyticsHelper.sendAppNotInstalledEvent();
            sendIsUpiAccountRegisteredCallbackResponse(false, false, showPhonePeCallback);
        }
    }

    /**
     * The event records both flags separately, but the callback receives only their AND. For
     * example, should-show true and not registered gives false.
     */
    private static void sendIsUpiAccountRegisteredCallbackResponse(boolean isShouldShowPhonepe, boolean isAppUpiRegistered, ShowPhonePeCallback showPhonePeCallback) {
        EventUtils.Companion.sendIsUpiAccountRegisteredSdkResultSentEvent(isShouldShowPhonepe, isAppUpiRegistered);
        showPhonePeCallback.onResponse(isAppUpiRegistered && isShouldShowPhonepe);
    }

    /**
     * It will check in phonepe if mandate creation is able to be created or not.
     *
     * @param shouldShowMandateCallback This is the callback that we get notified with the data we check.
     *                                  if true. Mandate creation is supported with phonepe
     *                                  if false. Mandate creation is not supported or phonepe is not logged in.
     */
    @MerchantAPI
    public static void isMandateSupported(ShouldShowMandateCallback shouldShowMandateCallback) throws PhonePeInitException {
        SdkLogger.d(TAG, "isMandateSupported started");
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.IS_MANDATE_SUPPORTED, null);
        if (PhonePeInternal.INSTANCE.isSimulator(getObjectFactory())) {
            sendIsMandateSupportedResult(true, true, shouldShowMandateCallback);
            return;
        }
        if (Utils.isPhonePeAppInstalled(getObjectFactory())) {
            // The app's answer arrives asynchronously through this lambda. Nothing is delivered
            // here when the callback is null.
            PhonePeInternal.startAppCommunication(getObjectFactory(), new AppCommunicationMethod.ShouldShowMandate(getObjectFactory()), result -> {
                if (shouldShowMandateCallback != null) {
                    if (result != null && !result.isEmpty()) {
                        try {
                            JSONObject jsonResultFromApp = new JSONObject(result);
                            // Missing keys in the app's JSON count as false, so a partial answer
                            // reports unsupported types.
                            ShouldShowMandateCallbackResult showMandateResult = shouldShowPhonePeAppForMandate(jsonResultFromApp);
                            SdkLogger.d(TAG, "sending result " + showMandateResult);
                            sendIsMandateSupportedResult(showMandateResult.isSingleMandateSupported(), showMandateResult.isRecurringMandateSupported(), shouldShowMandateCallback);
                        } catch (Exception e) {
                            SdkLogger.e(TAG, "error while reading app response" + e.getMessage());
                            CommonAnalyticsHelper.sendSdkErrorEvent(e.getMessage());
                            sendIsMandateSupportedResult(false, false, shouldShowMandateCallback);
                        }
                    } else {
                        // No result from the app: both mandate types are reported as supported
                        SdkLogger.d(TAG, "result is null or empty");
                        sendIsMandateSupportedResult(true, true, shouldShowMandateCallback);
                    }
                }
                return null;
            });
        } else {
            SdkLogger.d(TAG, "app is not installed");
            CommonAnalyticsHelper.sendAppNotInstalledEvent();
            sendIsMandateSupportedResult(false, false, shouldShowMandateCallback);
        }
    }

    private static void sendIsMandateSupportedResult(boolean isSingleMandateSupported, boolean isRecurringMandateSupported, ShouldShowMandateCallback shouldShowMandateCallback) {
        EventUtils.Companion.sendIsMandateSupportedSdkResultSentEvent(isSingleMandateSupported, isRecurringMandateSupported);
        shouldShowMandateCallback.onResponse(new ShouldShowMandateCallbackResult(isSingleMandateSupported, isRecurringMandateSupported));
    }

    /**
     * Check if phonepe availability for making payment
     * or in other words check if
     * 1. PhonePe is installed or not
     * 2. If installed, check app is ready to process transaction.
     *
     * @param availabilityCheckRequest The request used for the availability check
     * @param checkPhonePeAvailabilityCallback This is the callback that we get notified with the result.
     *
     * if true. `SUCCESS`
     * else if false. `PHONEPE_APP_NOT_INSTALLED`, `UPI_NOT_REGISTERED` or the code returned by the availability check
     */
    @MerchantAPI
    public static void checkAvailability(AvailabilityCheckRequest availabilityCheckRequest, CheckPhonePeAvailabilityCallback checkPhonePeAvailabilityCallback) throws PhonePeInitException {
        Map<String, String> data = new HashMap<>();
        data.put(Constants.EventConstants.KEY_MERCHANT_REQUEST, availabilityCheckRequest.toString());
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.CHECK_AVAILABILITY, data);
        // Shared by the timeout and the network callbacks, so only the first of them reaches the
        // merchant's callback.
        AtomicBoolean callbackSent = new AtomicBoolean(false);
        if (PhonePeInternal.INSTANCE.isSimulator(getObjectFactory())) {
            sendCallBackResponse(true, Constants.GenericConstants.SUCCESS, callbackSent, checkPhonePeAvailabilityCallback);
        } else if (Utils.isPhonePeAppInstalled(getObjectFactory())) {
            boolean isPhonepeUpiRegistered = PhonePeInternal.INSTANCE.isAppUpiRegistered(getObjectFactory(), Utils.getPhonePePackageName(getObjectFactory()));
            if (isPhonepeUpiRegistered) {
                // The availability check config is read only once PhonePe is both installed and
                // UPI-registered; earlier failures answer at once.
                IntentSDKConfig intentSDKConfig = getObjectFactory().get(IntentSDKConfig.class);
                boolean isAvailabilityCheckEnabled = intentSDKConfig.isAvailabilityCheckEnabled();
                long availabilityCheckTimeOutMsc = intentSDKConfig.getAvailabilityCheckTimeoutMs();
                if (isAvailabilityCheckEnabled) {
                    startCheckAvailabilityCall(callbackSent, availabilityCheckTimeOutMsc, availabilityCheckRequest, checkPhonePeAvailabilityCallback);
                } else {
                    sendCallBackResponse(true, Constants.GenericConstants.SUCCESS, callbackSent, checkPhonePeAvailabilityCallback);
                }
            } else {
                sendCallBackResponse(false, Constants.GenericConstants.UPI_NOT_REGISTERED, callbackSent, checkPhonePeAvailabilityCallback);
            }
        } else {
            sendCallBackResponse(false, Constants.GenericConstants.PHONEPE_APP_NOT_INSTALLED, callbackSent, checkPhonePeAvailabilityCallback);
        }
    }

    /**
     * Validate User
     * check if any phonepe account is linked with the number provided
     *
     * @param phoneNumber The phone number to validate
     * @param userValidityCallback This is the callback that we get notified with the result.
     *
     * In case of any failure, it returns the status for an invalid user.
     */
    @MerchantAPI
    public static void validateUser(String phoneNumber, UserValidityCallback userValidityCallback) throws PhonePeInitException {
        Map<String, String> data = new HashMap<>();
        data.put(Constants.EventConstants.MOBILE_NUMBER, phoneNumber);
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.VALIDATE_USER, data);
        if (PhonePeInternal.INSTANCE.isSimulator(getObjectFactory())) {
            sendValidateUserResult(UserValidityStatus.Companion.getValidityStatus(true), userValidityCallback);
            return;
        }
        try {
            // The phone number is passed to the app only as its SHA-256 hash.
            PhonePeInternal.startAppCommunication(getObjectFactory(), new AppCommunicationMethod.ValidatePhoneNumber(getObjectFactory(), Utils.sha256(phoneNumber)), appResponse -> {
                if (appResponse != null && !appResponse.isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(appResponse);
                        // A missing "isPhoneNumberValid" key reads as false, so the user is
                        // reported invalid.
                        boolean validationResponse = jsonObject.optBoolean(AppCommunicationConstants.IS_PHONE_NUMBER_VALID);
                        sendValidateUserResult(UserValidityStatus.Companion.getValidityStatus(validationResponse), userValidityCallback);
                    } catch (JSONException e) {
                        sendValidateUserResult(UserValidityStatus.Companion.getValidityStatus(false), userValidityCallback);
                    }
                } else {
                    // No result from the app: the user is reported as valid
                    sendValidateUserResult(UserValidityStatus.Companion.getValidityStatus(true), userValidityCallback);
                }
                return null;
            });
        } catch (Exception e) {
            CommonAnalyticsHelper.sendSdkErrorEvent(e.getMessage());
            sendValidateUserResult(UserValidityStatus.Companion.getValidityStatus(false), userValidityCallback);
        }
    }

    private static void sendValidateUserResult(String userValidityStatus, UserValidityCallback userValidityCallback) {
        EventUtils.Companion.sendValidateUserSdkResultSentEvent(userValidityStatus);
        userValidityCallback.onResponse(userValidityStatus);
    }

    @MerchantAPI
    public static long getPhonePeAppVersionCode() throws PhonePeInitException {
        return Utils.getVersionCode(Utils.getPhonePePackageName(getObjectFactory()), getObjectFactory());
    }

    public static List<UPIApplicationInfo> getUpiApps() throws PhonePeInitException {
        CommonAnalyticsHelper.sendSdkApiCalledEvent(Constants.SdkApiName.GET_UPI_APPS, null);
        return PhonePeInternal.INSTANCE.getUpiApps(getObjectFactory());
    }

    private static Intent getIntentForB2bPgV1(Context context, B2BPGRequest b2BPGRequest, String packagename) throws PhonePeInitException {
        SDKContext sdkContext = getObjectFactory().get(SDKContext.class);
        // The intent opens B2bPgActivity in the V1 flow. The request, SDK context and target
        // package travel in the bundle under fixed keys.
        Bundle bundle = getObjectFactory().getInitializedBundle();
        bundle.putParcelable(Constants.BundleConstants.KEY_REQUEST, b2BPGRequest);
        bundle.putParcelable(Constants.BundleConstants.KEY_SDK_CONTEXT, sdkContext);
        bundle.putString(Constants.BundleConstants.KEY_OPEN_INTENT_WITH_APP, packagename);
        bundle.putString(Constants.BundleConstants.KEY_B2B_PG_FLOW, B2bPgFlow.V1.name());
        return getObjectFactory().createIntent(context, B2bPgActivity.class, bundle);
    }

    private static ShouldShowMandateCallbackResult shouldShowPhonePeAppForMandate(JSONObject jsonResultFromApp) {
        SdkLogger.d(TAG, "json result from app for should show mandate : " + jsonResultFromApp.toString());
        // Every flag defaults to false when absent from the app's answer.
        boolean loggedIn = jsonResultFromApp.optBoolean(AppCommunicationConstraint.KEY_LOGGED_IN, false);
        boolean linkedUpiBankAccount = jsonResultFromApp.optBoolean(AppCommunicationConstraint.KEY_LINKED_UPI_BANK_ACCOUNT, false);
        boolean singleMandateSupportedAccountAvailable = jsonResultFromApp.optBoolean(AppCommunicationConstraint.KEY_SINGLE_MANDATE_SUPPORTED_ACCOUNT, false);
        boolean recurringMandateSupportedAccountAvailable = jsonResultFromApp.optBoolean(AppCommunicationConstraint.KEY_RECURRING_MANDATE_SUPPORTED_ACCOUNT, false);

        boolean isSingleMandateSupported = false, isRecurringMandateSupported = false;
        // Mandate support counts only for a logged-in user with a linked UPI bank account. For
        // example, loggedIn true, linkedUpiBankAccount false and
        // singleMandateSupportedAccountAvailable true still gives (false, false).
        if (loggedIn && linkedUpiBankAccount) {
            isSingleMandateSupported = singleMandateSupportedAccountAvailable;
            isRecurringMandateSupported = recurringMandateSupportedAccountAvailable;
        }

        return new ShouldShowMandateCallbackResult(isSingleMandateSupported, isRecurringMandateSupported);
    }

    /**
     * The first call sets the flag and delivers; any later call for the same check is dropped.
     */
    private static void sendCallBackResponse(boolean isAvailable, String reason, AtomicBoolean callBackSent, CheckPhonePeAvailabilityCallback checkPhonePeAvailabilityCallback) {
        if (callBackSent.compareAndSet(false, true)) {
            EventUtils.Companion.sendCheckAvailabilitySDKFinalResponseSentEvent(isAvailable, reason);
            checkPhonePeAvailabilityCallback.onResponse(isAvailable, reason);
        }
    }

    /**
     * Waits for the network availability check for at most availabilityCheckTimeoutMs. A timeout
     * is treated as available ("SUCCESS").
     */
    private static void startCheckAvailabilityCall(AtomicBoolean callBackSent, long availabilityCheckTimeoutMs, AvailabilityCheckRequest availabilityCheckRequest, CheckPhonePeAvailabilityCallback checkPhonePeAvailabilityCallback) {
        // A one-element array, so the timeout lambda can read the flag.
        final boolean[] isLooperPrepared = {false};
        Long startTime = System.currentTimeMillis();
        // A Handler needs a Looper. On a thread without one, a Looper is prepared here, and this
        // method later blocks in Looper.loop() until the timeout quits it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
            isLooperPrepared[0] = true;
        }
        // Bound to the calling thread's looper, so the timeout runs on this thread. That may be
        // the main thread when one already exists.
        final Handler timeout = new Handler(Looper.myLooper());
        // The timeout always fires, even after a network answer, because it is never removed. It
        // is still needed to quit a looper prepared here.
        timeout.postDelayed(() -> {
            Long endTime = System.currentTimeMillis();
            // Only a looper prepared by this method is quit, and never the main looper. Quitting
            // it ends the Looper.loop() below and lets the method return.
            if (isLooperPrepared[0] && Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()) {
                Looper.myLooper().quit();
            }
            // The elapsed time is reported only when the network answer has not already been
            // delivered.
            if (!callBackSent.get()) {
                EventUtils.Companion.sendCheckAvailabilityAPICallTimedOutEvent(availabilityCheckTimeoutMs, endTime - startTime);
                sendCallBackResponse(true, Constants.GenericConstants.SUCCESS, callBackSent, checkPhonePeAvailabilityCallback);
            }
        }, availabilityCheckTimeoutMs);
        EventUtils.Companion.sendEvent(Constants.Events.CHECK_AVAILABILITY_API_CALL_STARTED, null);
        NetworkUtils.checkAvailability(availabilityCheckRequest, new CheckPhonePeAvailabilityInternalCallback() {
            @Override
            public void onSuccess(boolean isAvailable, @NonNull String reason) {
                EventUtils.Companion.sendEvent(Constants.Events.CHECK_AVAILABILITY_API_CALL_SUCCESS, null);
                sendCallBackResponse(isAvailable, reason, callBackSent, checkPhonePeAvailabilityCallback);
            }

            @Override
            public void onFailure(boolean isAvailable, @NonNull String reason) {
                EventUtils.Companion.sendEvent(Constants.Events.CHECK_AVAILABILITY_API_CALL_FAILURE, null);
                // A failed network call ignores its own availability and reason and reports
                // "SUCCESS", so a failed check does not block PhonePe.
                sendCallBackResponse(true, Constants.GenericConstants.SUCCESS, callBackSent, checkPhonePeAvailabilityCallback);
            }
        });
        // The loop is entered only on a thread that had no looper before. On such a thread the
        // method returns only after the timeout quits the loop.
        if (isLooperPrepared[0]) {
            Looper.loop();
        }
    }

    /**
     * Answers whether PhonePe should be shown. Whenever the app's answer is missing or unreadable,
     * the result leans towards showing it.
     */
    private static void shouldShow(ShowPhonePeCallback showPhonePeCallback) throws PhonePeInitException {
        // The install state is checked again here because this method can be called on its own.
        if (Utils.isPhonePeAppInstalled(getObjectFactory())) {
            PhonePeInternal.startAppCommunication(getObjectFactory(), new AppCommunicationMethod.ShouldShowPhonepe(getObjectFactory()), result -> {
                if (showPhonePeCallback != null) {
                    if (result != null && !result.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing "result" key defaults to true.
                            boolean appResult = jsonObject.optBoolean(AppCommunicationConstants.RESULT, true);
                            showPhonePeCallback.onResponse(appResult);
                        } catch (Exception e) {
                            CommonAnalyticsHelper.sendSdkErrorEvent(e.getMessage());
                            showPhonePeCallback.onResponse(true);
                        }
                    } else {
                        // No result from the app: PhonePe is shown
                        showPhonePeCallback.onResponse(true);
                    }
                }
                return null;
            });
        } else {
            CommonAnalyticsHelper.sendAppNotInstalledEvent();
            // Unlike the branch above, this response is sent without a null check on the callback.
            showPhonePeCallback.onResponse(false);
        }
    }
}
