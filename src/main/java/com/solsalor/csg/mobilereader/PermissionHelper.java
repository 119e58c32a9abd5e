/*
 * Thin static wrappers over the AndroidX permission helpers, so activities can check a single
 * runtime permission, ask whether a rationale should be shown, and request that one permission
 * with a caller-chosen request code.
 */
package com.solsalor.csg.mobilereader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public static final String HELPER_ID = "F0D6F291";

    //region public static methods

    public static boolean hasPermission(Context context, String identifier){
        return ContextCompat.checkSelfPermission(context, identifier) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestId) {
        // The single permission is wrapped in a one-element array; Android later reports the
        // user's answer to the activity's permission-result callback under requestId.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    //endregion public static methods

}
