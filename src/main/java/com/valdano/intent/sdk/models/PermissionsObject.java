package com.valdano.intent.sdk.models;

/**
 * <p>
 * Class which acts as a wrapper for a single permission. Takes care of
 * permission Serialisation and storage as a JSON object.
 * </p>
 */
public class PermissionsObject extends DefaultJsonImpl {

    /**
     * These keys are the serialised field names, so renaming one changes the JSON output.
     */
    private static final String PERMISSION_TYPE = "permissionType";
    private static final String PERMISSION_GRANTED = "permissionGranted";
    private static final String SHOULD_SHOW_RATIONALE = "shouldShowRationale";

    public void setPermissionType(final String permissionType) {
        put(PERMISSION_TYPE, permissionType);
    }

    public void setPermissionGranted(final boolean permissionGranted) {
        put(PERMISSION_GRANTED, permissionGranted);
    }

    public void setShouldShowRationale(final boolean shouldShowRationale) {
        put(SHOULD_SHOW_RATIONALE, shouldShowRationale);
    }


}
