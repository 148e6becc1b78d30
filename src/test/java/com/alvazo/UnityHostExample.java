/*
 * Plays one scripted session of the plug-ins under Robolectric, read from system properties:
 * answer, focus, geofences and more (JSON file paths), moves (space-separated latitude,longitude
 * pairs) and remove. It asks for the location permissions, registers geofences, moves the device
 * through the Play services stub, prints each new notification, may remove all geofences, and ends
 * by checking AlvazoEditText's enter-action flag. After each step idle runs the main looper and
 * prints only the log lines that are new since the previous step.
 */
package com.alvazo;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.alvazo.geofencing.MainActivity;
import com.alvazo.plugins.AlvazoEditText;
import com.alvazo.plugins.UnityAndroidPermissions;
import com.google.android.gms.location.Geofence;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import playservices.ShadowLocationServices;

/**
 * The start: plays Unity's part for the plug-ins, as the README's start command describes. Not a
 * test; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Count of log entries under MainActivity.TAG already printed; idle prints only the entries
     * after it.
     */
    private int logged;
    /**
     * Notifications already printed, because the shadow manager returns all of them on every look.
     */
    private final List<Notification> notified = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The plug-ins find the activity through this static field, so it must be set before any
        // plug-in call.
        UnityPlayer.currentActivity = activity;
        MainActivity plugin = new MainActivity();

        // Ask for the location permissions as Unity does, and answer the dialog as the player would.
        String[] names = {ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};
        UnityAndroidPermissions.RequestPermissionAsync(activity, names, new UnityAndroidPermissions.IPermissionRequestResult() {
            public void OnPermissionGranted(String name) { System.out.println("OnPermissionGranted " + name); }
            public void OnPermissionDenied(String name) { System.out.println("OnPermissionDenied " + name); }
            public void OnPermissionCanceled(String[] names) { System.out.println("OnPermissionCanceled " + Arrays.toString(names)); }
        });
        // Lets the fragment added by RequestPermissionAsync start and issue the request that the
        // next lines answer.
        idle();
        // Any value other than exactly grant, including no value, counts as a denial.
        boolean grant = "grant".equals(System.getProperty("answer"));
        if (grant) {
            // This changes the app's real permission state, which the geofencing code checks; the
            // result sent below only reaches the callbacks.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Android delivers a permission answer as the result of an activity started for it, so the
        // names and one result per name go back to that pending request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();

        // Boolean.getBoolean is true only for the string true, so without focus=true the app is
        // out of focus and notifications are posted.
        MainActivity.SetAppInFocus(Boolean.getBoolean("focus"));
        // Path.of and readString fail when the geofences property is missing, so it is required;
        // more is optional.
        MainActivity.StartGeofences(Files.readString(Path.of(System.getProperty("geofences"))));
        if (System.getProperty("more") != null) {
            MainActivity.AddGeofenceList(Files.readString(Path.of(System.getProperty("more"))));
        }
        idle();
        printGeofences(activity);

        // The device moves; Play services sends each geofence that it enters.
        for (String move : System.getProperty("moves", "").trim().split("\\s+")) {
            // A missing or blank moves property splits into one empty string, which is skipped
            // here.
            if (move.isEmpty()) {
                continue;
            }
            // Each move has the form latitude,longitude, e.g. 52.6,13.5 gives position {"52.6",
            // "13.5"}.
            String[] position = move.split(",");
            System.out.println("Device moves to " + move);
            ShadowLocationServices.moveDevice(activity, Double.parseDouble(position[0]), Double.parseDouble(position[1]));
            idle();
            for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                // Only notifications posted since the earlier moves are printed.
                if (!notified.contains(notification)) {
                    notified.add(notification);
                    System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }

        if (Boolean.getBoolean("remove")) {
            plugin.removeGeofences();
            idle();
            printGeofences(activity);
        }

        AlvazoEditText editText = new AlvazoEditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        System.out.println("AlvazoEditText IME_FLAG_NO_ENTER_ACTION before SetMulitlineSubmit(true): " + noEnterAction(editText));
        editText.SetMulitlineSubmit(true);
        System.out.println("AlvazoEditText IME_FLAG_NO_ENTER_ACTION after SetMulitlineSubmit(true): " + noEnterAction(editText));
    }

    /**
     * A fresh EditorInfo is filled by onCreateInputConnection, so the flag reflects the view's
     * current settings.
     */
    private static boolean noEnterAction(AlvazoEditText editText) {
        EditorInfo editorInfo = new EditorInfo();
        editText.onCreateInputConnection(editorInfo);
        return (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0;
    }

    private void printGeofences(Activity activity) {
        List<Geofence> kept = ShadowLocationServices.getKeptGeofences();
        System.out.println("Geofences kept by Play services: " + kept.size());
        for (Geofence geofence : kept) {
            System.out.println("  " + geofence.getRequestId() + " la:" + geofence.getLatitude() + " lo:" + geofence.getLongitude()
                    + " radius:" + geofence.getRadius());
        }
        // Reads the flag that the geofencing code keeps under this key in default preferences; an
        // absent key reads as false.
        System.out.println("GEOFENCES_ADDED_KEY: " + PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("com.alvazo.geofencing.GEOFENCES_ADDED_KEY", false));
    }

    /** Runs the main looper, as Android would between Unity's calls, and prints the plug-ins' log. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.TAG);
        // Only the entries after those already printed are new.
        for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
            System.out.println("Log " + MainActivity.TAG + ": " + item.msg);
        }
        logged = logs.size();
    }
}
