/*
 * Supplies fixed SDK settings through instance getters: package names of the wallet app builds and
 * other UPI apps, package signature strings, cache settings, timing values, a web callback format,
 * the UPI URI and thread pools. The values are constants in private nested holder classes, so they
 * can only be read through these getters. As an ObjectFactory initialization strategy it needs
 * nothing in init and returns true for caching. Its only per-instance state is the shared
 * executor.
 */
package com.valdano.intent.sdk.utils;

import android.net.Uri;

import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Config implements ObjectFactoryInitializationStrategy {

    public static final String TAG = "PPConfig";
    /**
     * Shared by every caller of getExecutor. With 4 processors it keeps 4 core threads and queues
     * up to 100 tasks. Threads beyond the core count, up to 8, are only added once that queue is
     * full, and they end after 100 s idle. With all 8 busy and the queue full, a new task is
     * rejected with RejectedExecutionException.
     */
    private final Executor executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors() * 2, 100, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(100));

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {

    }

    @Override
    public boolean isCachingAllowed() {
        return true;
    }

    /**
     * Each package getter returns one fixed application id from Applications, with separate ids
     * for release, preprod, debug, internal and simulator builds.
     */
    public String getPhonePeAppPackageName() {
        return Applications.PP_APP_PACKAGE;
    }

    public String getPhonePeUatPackageName() {
        return Applications.PP_APP_PACKAGE_UAT;
    }

    public String getPhonePeUatInternalPackageName() {
        return Applications.PP_APP_PACKAGE_UAT_INTERNAL;
    }

    public String getPhonePeSimulatorPackageName() {
        return Applications.PP_SIMULATOR_PACKAGE;
    }

    public String getPhonePeSimulatorStagePackageName() {
        return Applications.PP_SIMULATOR_STAGE_PACKAGE;
    }

    public String getPhonePeStagePackageName() {
        return Applications.PP_APP_PACKAGE_STAGE;
    }

    public String getPhonePeStageInternalPackageName() {
        return Applications.PP_APP_PACKAGE_STAGE_INTERNAL;
    }

    public String getGPayAppPackageName() {
        return Applications.GPAY_APP_PACKAGE;
    }

    public String getPayTMAppPackageName() {
        return Applications.PAYTM_APP_PACKAGE;
    }


    public String getPhonePeSdkCacheDir() {
        return UtilsConfig.PP_SDK_CACHE_DIR;
    }

    /**
     * 1024 * 1024 gives 1,048,576 bytes.
     */
    public int getPhonePeSdkCacheSize() {
        return UtilsConfig.PP_SDK_CACHE_DIR_SIZE;
    }

    public String getJustPaySdkClassName() {
        return UtilsConfig.JUST_PAY_SDK_CLASS_NAME;
    }

    public String getDefaultAppNamePlaceHolder() {
        return UtilsConfig.DEFAULT_APPLICATION_NAME;
    }

    /**
     * String.format needs five arguments: the function name, then four values placed inside single
     * quotes. For example, cb, a, b, c and d give javascript:cb('a'  , 'b' , 'c' , 'd'). Fewer
     * arguments throw MissingFormatArgumentException.
     */
    public String getWebUrlFormat() {
        return BaseWebActivityConfig.WEB_URL_FORMAT;
    }


    /**
     * Static, unlike the other getters, so it can be read without a Config instance.
     */
    public static Uri getUPIUri() {
        return OpenUpiIntentWorkflowConfig.UPI_DATA_URI;
    }

    /**
     * Milliseconds: 15 × 86,400,000 = 1,296,000,000.
     */
    public long getUpiRegistrationKeyRotationTime() {
        return UpiRegistrationServiceConfig.UPI_KEY_ROTATION_TIME;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Each call builds a new single-thread scheduler rather than reusing one, so every caller owns
     * its instance and must shut it down.
     */
    public ScheduledExecutorService getPollingExecutor() {
        return Executors.newScheduledThreadPool(1);
    }

    public long getUpiRegistrationPollingInterval() {
        return UpiRegistrationServiceConfig.POLLING_INTERVAL;
    }

    public int getStatusCheckMaxRetryCount() {
        return UpiRegistrationServiceConfig.PAYMENT_STATUS_VERIFICATION_RETRIES;
    }

    public String getPPAppDebugPackageSignature() {
        return Applications.PP_APP_DEBUG_PACKAGE_SIGNATURE;
    }

    public String getPPAppReleasePackageSignature() {
        return Applications.PP_APP_RELEASE_PACKAGE_SIGNATURE;
    }

    public String getPPAppInternalPackageSignature() {
        return Applications.PP_APP_INTERNAL_PACKAGE_SIGNATURE;
    }

    private static class Applications {
        public static final String PP_APP_PACKAGE_UAT_INTERNAL = "com.valdano.app.preprod.internal";
        public static final String PP_APP_PACKAGE_UAT = "com.valdano.app.preprod";
        public static final String PP_APP_PACKAGE_STAGE = "com.valdano.app.debug";
        public static final String PP_APP_PACKAGE_STAGE_INTERNAL = "com.valdano.app.debug.internal";
        public static final String PP_APP_PACKAGE = "com.valdano.app";
        public static final String PP_SIMULATOR_PACKAGE = "com.valdano.simulator";


        public static final String PP_SIMULATOR_STAGE_PACKAGE = "com.valdano.simulator.debug";

        public static final String GPAY_APP_PACKAGE = "com.google.android.apps.nbu.paisa.user";
        public static final String PAYTM_APP_PACKAGE = "net.one97.paytm";

        private static final String PP_APP_RELEASE_PACKAGE_SIGNATURE = "TlC27Rq6uUWXaL/A2RDdGlMWuX8=";
        private static final String PP_APP_DEBUG_PACKAGE_SIGNATURE = "0aYrwn6Wrr67g9zdoDq/ImCVAys=";
        private static final String PP_APP_INTERNAL_PACKAGE_SIGNATURE = "su9lJtCZUUoHLz+lpRyGVNv/paA=";

    }

    private static class UpiRegistrationServiceConfig {
        public static final long SECOND = 1000L;
        /**
         * 1000 × 60 × 60 × 24 gives 86,400,000 ms, so POLLING_INTERVAL below is 3000 ms.
         */
        public static final long DAY = SECOND * 60L * 60L * 24L;
        public static final long UPI_KEY_ROTATION_TIME = 15L * DAY;
        public static final long POLLING_INTERVAL = 3 * SECOND;
        public static final int PAYMENT_STATUS_VERIFICATION_RETRIES = 18;
    }

    private static  class TransactionPresenterConfig {
        public static final int RETRY_LIMIT = 1;
    }


    private static class UtilsConfig {
        public static final String PP_SDK_CACHE_DIR = "phonepesdkcache";
        public static final int PP_SDK_CACHE_DIR_SIZE = 1024 * 1024; //1 MB
        public static final String JUST_PAY_SDK_CLASS_NAME = "in.juspay.juspaysafe.BrowserCallback";
        public static final String DEFAULT_APPLICATION_NAME = "application";
    }

    private static class BaseWebActivityConfig {
        public static final String WEB_URL_FORMAT = "javascript:%s('%s'  , '%s' , '%s' , '%s')";
    }

    private static class OpenUpiIntentWorkflowConfig {
        public static final String UPI_SCHEME = "upi";
        public static final String UPI_AUTHORITY = "pay";
        public static final String URI_SYNTAX = "%s://%s";
        public static final Uri UPI_DATA_URI = Uri.parse(String.format(URI_SYNTAX, UPI_SCHEME, UPI_AUTHORITY));
    }
}
