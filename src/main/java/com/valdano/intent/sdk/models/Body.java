/*
 * Wraps a single model's JSON under a "data" entry, for building request bodies.
 */
package com.valdano.intent.sdk.models;

import com.valdano.intent.sdk.core.ObjectFactory;

public class Body<T extends DefaultJsonImpl> extends DefaultJsonImpl {
    private static final String KEY_DATA = "data";

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        super.init(objectFactory, initializationBundle);
        // Sets the data entry to null when the object is initialised, before setData fills it.
        put(KEY_DATA, null);
    }

    public void setData(T data) {
        put(KEY_DATA, data.toJsonObject());
    }
}
