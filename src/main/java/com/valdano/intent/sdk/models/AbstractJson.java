package com.valdano.intent.sdk.models;

import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;
import com.valdano.intent.sdk.core.logger.SdkLogger;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model backed by a JSONObject: values are put and read under string keys, and the model is
 * sent and stored as that object's JSON text.
 */
public abstract class AbstractJson implements ObjectFactoryInitializationStrategy {

    private static final String TAG = "AbstractJson";

    JSONObject jsonObject = new JSONObject();
    private ObjectFactory objectFactory;

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        this.objectFactory = objectFactory;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public <T> void put(String key, T value) {
        put(jsonObject, objectFactory, key, value);
    }

    /**
     * Returns null for a missing key and for a JSON null.
     */
    public <T> T get(String key) {
        return get(jsonObject, key);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public JSONObject toJsonObject() {
        return jsonObject;
    }

    public String toJsonString() {
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    /**
     * Creates the model through the factory and backs it with the parsed JSON. Returns null when
     * the text is null or not a JSON object.
     */
    public static <T extends AbstractJson> T fromJsonString(String jsonString, ObjectFactory objectFactory, Class<T> clazz) {
        if (jsonString == null) {
            return null;
        }
        try {
            JSONObject parsed = new JSONObject(jsonString);
            T instance = objectFactory.get(clazz);
            if (instance == null) {
                return null;
            }
            instance.jsonObject = parsed;
            return instance;
        } catch (Exception e) {
            SdkLogger.e(TAG, String.format("unable to parse %s, message = {%s}", clazz.getSimpleName(), e.getMessage()), e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }
        Object value = jsonObject.opt(key);
        return value == JSONObject.NULL ? null : (T) value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(JSONArray jsonArray, int index) {
        if (jsonArray == null) {
            return null;
        }
        Object value = jsonArray.opt(index);
        return value == JSONObject.NULL ? null : (T) value;
    }

    /**
     * A model is stored as its JSON object, a map or collection as JSON; a null value removes the
     * key.
     */
    public static <T> void put(JSONObject jsonObject, ObjectFactory objectFactory, String key, T value) {
        if (jsonObject == null) {
            return;
        }
        Object jsonValue = value;
        if (value instanceof AbstractJson) {
            jsonValue = ((AbstractJson) value).toJsonObject();
        } else if (value instanceof Map || value instanceof Collection) {
            jsonValue = JSONObject.wrap(value);
        }
        try {
            jsonObject.put(key, jsonValue);
        } catch (JSONException e) {
            SdkLogger.e(TAG, String.format("unable to put %s, message = {%s}", key, e.getMessage()), e);
        }
    }
}
