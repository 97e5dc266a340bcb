/*
 * Lists network connection kinds, each carrying a string value equal to its constant name, and
 * maps such a string back to its constant.
 */
package com.valdano.intent.sdk.models;

public enum NetworkType {

    WIFI("WIFI"),
    MOBILE_DATA("MOBILE_DATA"),
    MOBILE_DATA_2G("MOBILE_DATA_2G"),
    MOBILE_DATA_3G("MOBILE_DATA_3G"),
    MOBILE_DATA_4G("MOBILE_DATA_4G"),
    MOBILE_DATA_UNKNOWN("MOBILE_DATA_UNKNOWN"),
    NO_NETWORK("NO_NETWORK");

    private String value;

    NetworkType(String value) {
        this.value = value;
    }

    /**
     * Scans every constant in turn, so an unmatched or null string yields null and callers must
     * check the result.
     */
    public static NetworkType from(String networkTypeValue) {
        for(NetworkType networkType : NetworkType.values()) {
            if(networkType.getValue().equals(networkTypeValue)) {
                return networkType;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
