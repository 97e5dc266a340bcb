/*
 * Builds an analytics-style event as JSON, with a name, a creation time and a nested data object
 * that callers fill. Events are created through the ObjectFactory and can be rebuilt from a JSON
 * string.
 */
package com.valdano.intent.sdk.models;

import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.logger.SdkLogger;
import com.valdano.intent.sdk.utils.Constants;
import com.valdano.intent.sdk.utils.GenericJSONUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends DefaultJsonImpl {

    public static final String TAG = "Event";

    public Event setEventName(String eventName) {
        put(Constants.EventConstants.KEY_EVENT_NAME, eventName);
        return this;
    }

    /**
     * Writes into the nested data object created in init, through the inherited helper. It returns
     * this so calls can be chained.
     */
    public <T> Event putInEventBody(String key, T value) {
        put((JSONObject)get(Constants.EventConstants.KEY_EVENT_DATA), getObjectFactory(), key, value);
        return this;
    }

    public void putInEventBodyIfNotNull(String key, Object value) {
        if (value != null) {
            put((JSONObject)get(Constants.EventConstants.KEY_EVENT_DATA), getObjectFactory(), key, value);
        }
    }

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        // Each event gets its own fresh data object and a timestamp in epoch milliseconds taken at
        // init, not at send time.
        super.init(objectFactory, initializationBundle);
        JSONObject jsonObject = objectFactory.getJsonObject();
        put(Constants.EventConstants.KEY_EVENT_DATA, jsonObject);
        put(Constants.EventConstants.EVENT_TIME, System.currentTimeMillis());
    }

    /**
     * Only the name and the data entries are copied from the string. The event keeps the time set
     * when the factory created it. If parsing fails, the error is logged and the event is returned
     * with whatever was set before the failure.
     */
    public static Event getEventFromJsonString(ObjectFactory objectFactory, String eventString){
        Event event = objectFactory.get(Event.class);
        try {
            JSONObject jsonObject = new JSONObject(eventString);
            event.setEventName(GenericJSONUtils.readString(jsonObject, Constants.EventConstants.KEY_EVENT_NAME, false, false));
            JSONObject dataObject = GenericJSONUtils.readJSONObject(jsonObject, Constants.EventConstants.KEY_EVENT_DATA, false, false);
            if(dataObject != null){
                Iterator<String> keyIterator = dataObject.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // opt returns null for a key with no value, and such keys are skipped. An
                    // explicit JSON null comes back as JSONObject.NULL, which is not Java null, so
                    // it is copied.
                    if(dataObject.opt(key) != null) {
                        event.putInEventBody(key, dataObject.opt(key));
                    }
                }
            }
        } catch (JSONException e) {
            SdkLogger.e(TAG, String.format("JSONException caught, message = {%s}", e.getMessage()), e);
        }
        return event;
    }
}
