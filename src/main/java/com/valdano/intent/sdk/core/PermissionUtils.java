package com.valdano.intent.sdk.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valdano.intent.sdk.core.logger.SdkLogger;

/**
 * Static helpers only; the private constructor stops instances being made.
 */
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    // Hide the constructor
    private PermissionUtils() {
    }

    /**
     * @param context    Context of calling activity
     * @param permission Permission required
     * @return If the permission is already granted or not
     */
    public static boolean hasPermission(@NonNull Activity context, @NonNull String permission) {
        // Counts as granted only for PERMISSION_GRANTED; any other result is treated as not
        // granted.
        boolean permissionStatus =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        SdkLogger
            .d(
                TAG,
                String
                    .format("permission status {%s : %s}",
                        permission,
                        permissionStatus));
        return permissionStatus;
    }

    // Requests the given permission from the user.
    public static void showRationaleAndRequestPermissions(Activity context, String permissionName,
        int requestCode) {
        // Either branch asks for just this one permission. The requestCode is passed through so
        // the result can be matched in the activity's callback.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissionName)) {
            ActivityCompat.requestPermissions(context, new String[]{permissionName}, requestCode);
        } else {
            ActivityCompat
                .requestPermissions(context, new String[]{permissionName}, requestCode);
        }
    }

    // Get the Error code if the necessary permission is not available
    public static String getPermissionDeniedCode(String permissionName) {
        // A null permissionName makes this switch throw NullPointerException.
        switch (permissionName) {
            case Manifest.permission.READ_SMS:
                return "PERMISSION_DENIED_READ_SMS";
            case Manifest.permission.SEND_SMS:
                return "PERMISSION_DENIED_SEND_SMS";
            case Manifest.permission.READ_PHONE_STATE:
                return "PERMISSION_DENIED_READ_PHONE_STATE";
        }
        // Permissions other than these three have no code and return null, so callers must handle
        // null.
        return null;
    }
}
