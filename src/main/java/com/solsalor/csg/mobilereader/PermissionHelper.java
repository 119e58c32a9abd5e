package com.solsalor.csg.mobilereader;

import android.app.Activity;
import android.content.Context;

public class PermissionHelper {
    public static final String HELPER_ID = "F0D6F291";

    //region public static methods

    public static boolean hasPermission(Context context, String identifier){
        // Only a return value of 0 counts as granted; any other value means not granted.
        return q.a_2.a(context, identifier) == 0;
    }

    public static void requestPermission(Activity activity, String permission, int requestId) {
        // The single permission is wrapped in a one-element array, and requestId is passed along
        // with it.
        p.a_2.h(activity, new String[]{permission}, requestId);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return p.a_2.i(activity, permission);
    }

    //endregion public static methods

}
