package com.alvazo.plugins;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 *Permission fragment class. This is required by android to request permissions from within an activity.
 */

public class PermissionFragment extends Fragment {

    /**
     * Lets onRequestPermissionsResult ignore results for requests this fragment did not make.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 15887;
    public static final String PERMISSION_NAMES = "PermissionNames";

    private final UnityAndroidPermissions.IPermissionRequestResult m_ResultCallbacks;

    /**
     * Constructor for PermissionFragment class
     *
     * @param resultCallbacks - Actions to perform depending on the Permission request result.
     */

    public PermissionFragment(UnityAndroidPermissions.IPermissionRequestResult resultCallbacks) {
        m_ResultCallbacks = resultCallbacks;
    }

    /**
     * Used by Android to restore the fragment once the game's process has been restarted; the
     * callbacks were lost with the old process.
     */
    public PermissionFragment() {
        this(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept through a configuration change, such as a rotation, so the answer still reaches the
        // callbacks.
        setRetainInstance(true);
        if (m_ResultCallbacks == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // The fragment must be created with an arguments Bundle holding PERMISSION_NAMES; without
        // it this line throws.
        String[] permissionNames = getArguments().getStringArray(PERMISSION_NAMES);

        // Below API 23 nothing is requested here, so no result callback runs and the fragment is
        // not removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(permissionNames, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE)
            return;

        // An empty result means the request was interrupted. The loop then does nothing, and the
        // fragment is still removed.
        if (grantResults.length == 0)
            m_ResultCallbacks.OnPermissionCanceled(permissions);

        // Bounded by both arrays, so a length mismatch cannot index past either one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                m_ResultCallbacks.OnPermissionGranted(permissions[i]);
            else
                m_ResultCallbacks.OnPermissionDenied(permissions[i]);
        }

        // Remove the fragment once we're done with it
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
}
