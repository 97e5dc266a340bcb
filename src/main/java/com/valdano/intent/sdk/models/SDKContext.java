package com.valdano.intent.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdano.intent.sdk.BuildConfig;
import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.PhonePeInternal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes this SDK to the backend and the payment page: its version and the SDK type set
 * through PhonePe.setAdditionalInfo, as of the moment the context is created.
 */
public class SDKContext extends DefaultJsonImpl implements Parcelable {

    private static final String KEY_SDK_VERSION = "sdkVersion";
    private static final String KEY_SDK_TYPE = "sdkType";

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        super.init(objectFactory, initializationBundle);
        put(KEY_SDK_VERSION, BuildConfig.SDK_VERSION);
        put(KEY_SDK_TYPE, PhonePeInternal.INSTANCE.getSdkType().name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJsonString());
    }

    public static final Creator<SDKContext> CREATOR = new Creator<SDKContext>() {
        @Override
        public SDKContext createFromParcel(Parcel in) {
            SDKContext sdkContext = new SDKContext();
            try {
                sdkContext.jsonObject = new JSONObject(in.readString());
            } catch (JSONException e) {
                // Left empty; the parcel always holds the JSON written by writeToParcel.
            }
            return sdkContext;
        }

        @Override
        public SDKContext[] newArray(int size) {
            return new SDKContext[size];
        }
    };
}
