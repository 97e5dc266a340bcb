/*
 * Package-manager queries for the wallet and other payment apps, hashing for request checksums,
 * caching of ids from a payment request, and setup of the process-wide HTTP response cache. Most
 * helpers take the ObjectFactory to reach the application context or the Config that holds package
 * names and cache settings. setUpResponseCache installs the cache that flushHttpResponseCache
 * later flushes; flushing does nothing until one is installed.
 */
package com.valdano.intent.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;

import com.valdano.intent.sdk.api.PhonePeInitException;
import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.PhonePeInternal;
import com.valdano.intent.sdk.core.logger.SdkLogger;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";

    public static boolean isPhonePeAppInstalled(ObjectFactory objectFactory) {
        return isAppInstalled(objectFactory, getPhonePePackageName(objectFactory));
    }

    public static boolean isGooglePayAppInstalled(ObjectFactory objectFactory) {
        return isAppInstalled(objectFactory, getGPayAppPackageName(objectFactory));
    }

    public static boolean isPayTMAppInstalled(ObjectFactory objectFactory) {
        return isAppInstalled(objectFactory, getPayTMAppPackageName(objectFactory));
    }

    /**
     * Installed means getPackageInfo finds the package; it throws NameNotFoundException otherwise,
     * which becomes false, as does a missing context.
     */
    private static boolean isAppInstalled(ObjectFactory objectFactory, String packageName) {
        Context context = objectFactory.getApplicationContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The wallet app's package for the current environment: the simulator's in the simulator
     * environments, the app's otherwise.
     */
    public static String getPhonePePackageName(ObjectFactory objectFactory) {
        return PhonePeInternal.INSTANCE.getSimulatorPackageName(objectFactory);
    }

    public static String getGPayAppPackageName(ObjectFactory objectFactory) {
        return objectFactory.get(Config.class).getGPayAppPackageName();
    }

    public static String getPayTMAppPackageName(ObjectFactory objectFactory) {
        return objectFactory.get(Config.class).getPayTMAppPackageName();
    }

    /**
     * The activities that can handle the intent; null when there is no context.
     */
    public static List<ResolveInfo> getResolveInfo(ObjectFactory objectFactory, Intent intent) {
        // Null when there is no context is distinct from an empty list when nothing handles the
        // intent, so callers need both checks.
        Context context = objectFactory.getApplicationContext();
        if (context == null) {
            return null;
        }
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * The installed version code of the package, or -1 when it is not installed.
     */
    @SuppressWarnings("deprecation")
    public static long getVersionCode(String packageName, ObjectFactory objectFactory) {
        try {
            PackageInfo packageInfo = objectFactory.getApplicationContext().getPackageManager()
                    .getPackageInfo(packageName, 0);
            // From API 28 the long version code is read; earlier levels only have the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The SHA-256 of the UTF-8 text as lower-case hex.
     */
    public static String sha256(String input) {
        try {
            byte[] digest = new CryptUtil().SHA256(input);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // With a byte argument %02x prints the unsigned value in two digits, so 15 gives
                // 0f and -1 gives ff; a 32-byte digest yields 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception in an unchecked one so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The X-SDK-CHECKSUM of a meta API call with the app-id auth: the SHA-256 of the base64
     * payload sent in the body and the endpoint path.
     */
    public static String getCheckSum(ObjectFactory objectFactory, String endpoint, String base64Payload) {
        // The payload comes first and the endpoint is appended with no separator: payload abc with
        // endpoint /v1/x is hashed as abc/v1/x.
        return sha256(base64Payload + endpoint);
    }

    /**
     * Caches the merchant transaction and user ids of a V1 request (its decoded JSON) for the
     * events; an id the request lacks is cleared.
     */
    public static void cacheB2BMerchantTransactionData(String json) throws PhonePeInitException {
        // Only JSONException is handled here; the declared PhonePeInitException passes to the
        // caller.
        ObjectFactory objectFactory = PhonePeInternal.INSTANCE.getObjectFactory();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The merchant transaction id is stored under the event key TRANSACTION_ID, while the
            // user id keeps its request key; with both flags false, readString returns null on a
            // read error without logging.
            objectFactory.cache(Constants.EventConstants.TRANSACTION_ID,
                    GenericJSONUtils.readString(jsonObject, B2BAnalyticsHelper.MERCHANT_TRANSACTION_ID, false, false));
            objectFactory.cache(B2BAnalyticsHelper.MERCHANT_USER_ID,
                    GenericJSONUtils.readString(jsonObject, B2BAnalyticsHelper.MERCHANT_USER_ID, false, false));
        } catch (JSONException e) {
            // Malformed JSON caches nothing, so ids cached from an earlier request stay as they
            // were.
            SdkLogger.e(TAG, String.format(Constants.LogFormats.JSON_EXCEPTION, e.getMessage(), "b2bPgRequest"), e);
        }
    }

    public static void setUpResponseCache(ObjectFactory objectFactory) {
        Config config = objectFactory.get(Config.class);
        // The subdirectory name and the size limit both come from Config; the directory sits under
        // the app's cache dir.
        File cacheDir = new File(objectFactory.getApplicationContext().getCacheDir(), config.getPhonePeSdkCacheDir());
        try {
            // If installing fails, the error is logged and the SDK runs without a response cache.
            HttpResponseCache.install(cacheDir, config.getPhonePeSdkCacheSize());
        } catch (IOException e) {
            SdkLogger.e(TAG, "unable to install the http response cache: " + e.getMessage(), e);
        }
    }

    public static void flushHttpResponseCache(ObjectFactory objectFactory) {
        // getInstalled is null until an install succeeds, hence the check.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Logs the name of a null object under the caller's tag.
     */
    public static boolean isNull(Object object, String tag, String name) {
        // Returns true for null after logging; a non-null object logs nothing and gives false.
        if (object == null) {
            SdkLogger.e(tag, String.format(Constants.LogFormats.OBJECT_IS_NULL_OR_EMPTY, name));
            return true;
        }
        return false;
    }
}
