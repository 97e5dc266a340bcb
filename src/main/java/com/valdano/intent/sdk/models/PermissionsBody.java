package com.valdano.intent.sdk.models;

import com.valdano.intent.sdk.utils.Utils;

import java.util.List;

import org.json.JSONArray;

/**
 * <p>
 * Class which acts as a wrapper for a list of permissions. Takes care of permission
 * Serialisation and storage as a JSON array under the "permission" key.
 * </p>
 */
public class PermissionsBody extends DefaultJsonImpl {
    private static final String KEY_PERMISSIONS = "permission";
    private static final String TAG = "PermissionsBody";

    /**
     * Method to append a {@link PermissionsObject} instance to the stored permission array,
     * creating the array if it does not exist yet.
     */
    public void addPermission(final PermissionsObject permissionsObject) {
        // The cast throws ClassCastException if the key holds anything other than a JSONArray.
        final JSONArray permissions =
                (JSONArray) get(KEY_PERMISSIONS);
        // An existing array is appended to in place, so repeated calls accumulate entries.
        final JSONArray tempPermissionArray =
                permissions == null ? new JSONArray() : permissions;
        tempPermissionArray.put(permissionsObject.getJsonObject());

        put(KEY_PERMISSIONS, tempPermissionArray);
    }

    public void setPermissions(final List<PermissionsObject> permissions) {
        // Leaves the body untouched when the list or backing object is null.
        if (Utils.isNull(permissions, TAG, "permissions") ||
                Utils.isNull(getJsonObject(), TAG, "jsonObject")) {
            return;
        }

        final JSONArray permissionsJsonArray = new JSONArray();

        for (final PermissionsObject permission : permissions) {
            permissionsJsonArray.put(permission.getJsonObject());
        }

        // Replaces any array built by addPermission instead of merging with it.
        put(KEY_PERMISSIONS, permissionsJsonArray);

    }
}
