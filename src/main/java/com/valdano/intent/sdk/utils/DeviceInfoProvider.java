/*
 * Collects the host app's package name and version name once, when the object factory calls init,
 * and reads the OS release, model and manufacturer from Build on each getter call. Until init runs
 * with a context, the package name and version stay empty strings.
 */
package com.valdano.intent.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

/**
 * The merchant app's and the device's details sent with API calls and app requests. A value that
 * can't be read is an empty string.
 */
public class DeviceInfoProvider implements ObjectFactoryInitializationStrategy {

    private String appVersion = "";
    private String packageName = "";

    /**
     * Returns early without a context, so both cached fields keep their empty defaults.
     */
    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        Context context = objectFactory.getApplicationContext();
        if (context == null) {
            return;
        }
        packageName = context.getPackageName();
        try {
            // Flags 0 ask for no extra package details; versionName can be null when the manifest
            // sets none, so it is mapped to an empty string.
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            appVersion = versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
    }

    @Override
    public boolean isCachingAllowed() {
        return true;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public String getPackageName() {
        return packageName;
    }
}
