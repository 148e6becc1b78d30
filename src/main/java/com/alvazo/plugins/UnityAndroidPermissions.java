package com.alvazo.plugins;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unity's entry point for runtime permission requests.
 */
public class UnityAndroidPermissions {

    /**
     * Implemented by Unity: receives the answer for each requested permission.
     */
    public interface IPermissionRequestResult {
        void OnPermissionGranted(String permissionName);

        void OnPermissionDenied(String permissionName);

        void OnPermissionCanceled(String[] permissionNames);
    }

    /**
     * Asks Android for the permissions through a PermissionFragment added to the activity.
     */
    public static void RequestPermissionAsync(Activity activity, String[] permissionNames, IPermissionRequestResult resultCallbacks) {
        PermissionFragment fragment = new PermissionFragment(resultCallbacks);
        Bundle arguments = new Bundle();
        arguments.putStringArray(PermissionFragment.PERMISSION_NAMES, permissionNames);
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().add(0, fragment).commit();
    }
}
