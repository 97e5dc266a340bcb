package com.valdano.intent.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdano.intent.sdk.core.logger.SdkLogger;
import com.valdano.intent.sdk.models.Response;
import com.valdano.intent.sdk.utils.Constants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Creates the SDK's objects, keeps the ones that allow caching, and holds the values cached under
 * string keys. The application context is static, so every factory, also one restored from a
 * parcel, shares it.
 */
public class ObjectFactory implements Parcelable {

    private static final String TAG = "ObjectFactory";

    public static Context applicationContext;

    /**
     * Instances created by get(Class), keyed by class name; they are not parcelled and are created
     * again after a restore.
     */
    private final Map<String, Object> instanceCache = new ConcurrentHashMap<>();

    /**
     * Values cached with cache(String, Object); the Parcelable and Serializable ones travel with
     * the factory when it is parcelled.
     */
    private final Map<String, Object> valueCache = new ConcurrentHashMap<>();

    private final String sessionId;

    public ObjectFactory(Context context) {
        applicationContext = context.getApplicationContext();
        sessionId = UUID.randomUUID().toString();
    }

    protected ObjectFactory(Parcel in) {
        sessionId = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            Object value = in.readValue(ObjectFactory.class.getClassLoader());
            if (key != null && value != null) {
                valueCache.put(key, value);
            }
        }
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public <T> T get(Class<T> clazz) {
        return get(clazz, null);
    }

    /**
     * Returns the cached instance when there is one; otherwise creates it with its no-argument
     * constructor, initializes it with this factory and the bundle, and keeps it when it allows
     * caching. Returns null when the class can't be created.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> clazz, InitializationBundle initializationBundle) {
        Object cached = instanceCache.get(clazz.getName());
        if (cached != null) {
            return (T) cached;
        }
        T instance;
        try {
            instance = clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            SdkLogger.e(TAG, "unable to create " + clazz.getName() + ": " + e.getMessage(), e);
            return null;
        }
        if (instance instanceof ObjectFactoryInitializationStrategy) {
            ObjectFactoryInitializationStrategy strategy = (ObjectFactoryInitializationStrategy) instance;
            strategy.init(this, initializationBundle);
            if (strategy.isCachingAllowed()) {
                instanceCache.put(clazz.getName(), instance);
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) valueCache.get(key);
    }

    /**
     * A null value removes the key, so a later get returns null.
     */
    public void cache(String key, Object value) {
        if (value == null) {
            valueCache.remove(key);
        } else {
            valueCache.put(key, value);
        }
    }

    public void flushCache() {
        instanceCache.clear();
        valueCache.clear();
    }

    public String getSessionId() {
        return sessionId;
    }

    public Response getResponse(String status) {
        Response response = get(Response.class);
        response.put(Response.KEY_STATUS_CODE, status);
        return response;
    }

    public Bundle getInitializedBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.BundleConstants.DATA_FACTORY, this);
        return bundle;
    }

    public Intent createIntent(Context context, Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    public JSONObject getJsonObject() {
        return new JSONObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        Map<String, Object> parcelableValues = new HashMap<>();
        for (Map.Entry<String, Object> entry : valueCache.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Parcelable || value instanceof Serializable) {
                parcelableValues.put(entry.getKey(), value);
            }
        }
        dest.writeInt(parcelableValues.size());
        for (Map.Entry<String, Object> entry : parcelableValues.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    public static final Creator<ObjectFactory> CREATOR = new Creator<ObjectFactory>() {
        @Override
        public ObjectFactory createFromParcel(Parcel in) {
            return new ObjectFactory(in);
        }

        @Override
        public ObjectFactory[] newArray(int size) {
            return new ObjectFactory[size];
        }
    };

    /**
     * Values handed to an object's init; a fresh bundle comes from get(InitializationBundle.class).
     */
    public static class InitializationBundle extends HashMap<String, Object> {

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defaultValue) {
            Object value = get(key);
            return value != null ? (T) value : defaultValue;
        }
    }
}
