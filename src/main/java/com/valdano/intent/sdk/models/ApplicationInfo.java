/*
 * Holds one installed app's details as JSON entries, and keeps two values tied to it in the
 * DataConfig preference store. The package name is both a stored field and the preference key
 * under which the app's activity is saved. So setPackageName must run before setActivity or
 * getActivity. The last-used flag comes from comparing that package name with a package name
 * stored in preferences.
 */
package com.valdano.intent.sdk.models;

import androidx.annotation.NonNull;

import com.valdano.intent.sdk.sharedPrefConfig.BaseConfig;
import com.valdano.intent.sdk.sharedPrefConfig.DataConfig;

public class ApplicationInfo extends DefaultJsonImpl {
    private static final String KEY_NAME = "appName";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_VERSION = "appVersionCode";
    private static final String KEY_LAST_USED = "lastUsed";
    private static final String KEY_ENABLED = "enabled";
    private static final String LAST_USED_UPI_APP = "f2aa8191-1945-4b84-a511-6bdae6556280";

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public void setPackageName(String packageName) {
        put(KEY_PACKAGE_NAME, packageName);
        // The lastUsed entry is a snapshot taken when the package is set: if "a.b" is stored and
        // "a.b" is passed, it is true. It does not change if preferences change later.
        BaseConfig baseConfig = getObjectFactory().get(DataConfig.class);
        String lastUsedPackageName = baseConfig.getString(LAST_USED_UPI_APP, "");
        put(KEY_LAST_USED, lastUsedPackageName.equals(packageName));
    }

    /**
     * Reads preferences again on each call, so the result can differ from the lastUsed entry
     * written by setPackageName.
     */
    public boolean isLastTimeUsed() {
        BaseConfig baseConfig = getObjectFactory().get(DataConfig.class);
        String lastUsedPackageName = baseConfig.getString(LAST_USED_UPI_APP, "");
        return lastUsedPackageName.equals(getPackageName());
    }

    public void setVersion(int version) {
        put(KEY_VERSION, version);
    }

    public void setActivity(@NonNull String activity) {
        BaseConfig baseConfig = getObjectFactory().get(DataConfig.class);
        // Keyed by package name, so the activity is saved once per package in DataConfig, not in
        // this object's JSON.
        baseConfig.saveString(getPackageName(), activity);
    }

    public String getActivity() {
        BaseConfig baseConfig = getObjectFactory().get(DataConfig.class);
        return baseConfig.getString(getPackageName(), null);
    }

    public boolean isEnabled() {
        Boolean isEnabled = (Boolean) get(KEY_ENABLED);
        // An enabled entry that was never set counts as enabled; only an explicit false disables
        // the app.
        return isEnabled == null || isEnabled;
    }

    public String getPackageName() {
        return (String)get(KEY_PACKAGE_NAME);
    }
}
