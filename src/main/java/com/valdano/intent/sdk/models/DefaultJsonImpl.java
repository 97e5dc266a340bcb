package com.valdano.intent.sdk.models;

/**
 * The plain JSON model: each get from the factory makes a new one, so none is cached.
 */
public class DefaultJsonImpl extends AbstractJson {

    @Override
    public boolean isCachingAllowed() {
        return false;
    }
}
