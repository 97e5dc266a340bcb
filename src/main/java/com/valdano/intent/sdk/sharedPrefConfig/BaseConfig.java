/*
 * Subclasses supply a file name; init opens that private SharedPreferences file through the
 * factory's application context, and the typed getters and savers read and write it directly.
 * Reads or writes before init fail with a NullPointerException, since the field is still null.
 * Each save commits with apply, which updates the in-memory values at once and writes to disk in
 * the background.
 */
package com.valdano.intent.sdk.sharedPrefConfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

/**
 * A store of values in the private SharedPreferences file named by getPreferenceName; init must
 * run before any read or write.
 */
public abstract class BaseConfig implements ObjectFactoryInitializationStrategy {

    private SharedPreferences sharedPreferences;

    protected abstract String getPreferenceName();

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        sharedPreferences = objectFactory.getApplicationContext()
                .getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
    }

    /**
     * Each factory get builds and initializes a new instance, which opens the same file again.
     */
    @Override
    public boolean isCachingAllowed() {
        return false;
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key, because SharedPreferences treats putString with null that way.
     */
    public void saveString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBool(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void saveBool(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void saveLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void saveInteger(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Empties only this subclass's file.
     */
    public void clearAllData() {
        sharedPreferences.edit().clear().apply();
    }
}
