package com.alvazo.geofencing;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Android Activity: it borrows UnityPlayer.currentActivity as its Context and receives the
 * results of add and remove requests through onComplete.
 */
public class MainActivity implements OnCompleteListener<Void> {
    public static final String TAG = "GeofencingPlugin";
    public static boolean IsAppInFocus = false;
    /**
     * Set by the first constructor call and never cleared, so every static entry point shares that
     * first object.
     */
    private static MainActivity _instance = null;

    private GeofencingClient mGeofencingClient;
    private ArrayList<Geofence> mGeofenceList;
    private PendingIntent mGeofencePendingIntent = null;
    private PendingGeofenceTask mPendingGeofenceTask = PendingGeofenceTask.NONE;
    private boolean initialRemove;

    public String poi_near_title = "";
    public String poi_near_body = "";
    public String alvazo_near_title = "";
    public String alvazo_near_body = "";

    public static void SetAppInFocus(boolean inFocus)
    {
        IsAppInFocus = inFocus;
    }

    public static void StartGeofences(String geofenceJson)
    {
        if (_instance == null) {
            _instance = new MainActivity();
        }
        _instance.Start(geofenceJson);
    }

    public MainActivity()
    {
        // A second construction logs and leaves _instance pointing at the first object; the new
        // object stays unregistered.
        if (_instance != null)
        {
            Log.e(TAG, "Only one instance of MainActivity can exist");
            return;
        }
        _instance = this;
    }

    private enum PendingGeofenceTask {
        ADD, REMOVE, NONE
    }

    /**
     * Rebuilds the list from the predefined places plus the JSON entities, then removes all
     * geofences tied to the PendingIntent and re-adds the list once that removal completes.
     */
    private void Start(String geofenceJson)
    {
        // Check for permissions, without them we cannot proceed.
        if (!checkLocationPermissions())
        {
            Log.e(TAG, "No location services permission, aborting");
            return;
        }
        if (!checkBackgroundPermissions())
        {
            Log.e(TAG, "No background location services permission, aborting");
            return;
        }

        // Empty list for storing geofences.
        mGeofencePendingIntent = null;
        mGeofenceList = new ArrayList<Geofence>();
        populateGeofenceList();

        // Read the geofence data from json
        if (geofenceJson == null || geofenceJson.length() == 0) {
            // Nothing to see here
            Log.e(TAG, "No json data in empty string");
        }
        else {
            try {
                // A missing texts key throws before PopulateGeofenceList runs, so the JSON
                // entities are skipped while the predefined places stay in the list.
                JSONObject jsonObject = new JSONObject(geofenceJson);
                JSONObject jsonTexts = jsonObject.getJSONObject("texts");
                poi_near_title = jsonTexts.getString("POI_IS_NEAR_TITLE");
                poi_near_body = jsonTexts.getString("POI_IS_NEAR_BODY");
                alvazo_near_title = jsonTexts.getString("WELCOME_TO_ALVAZO");
                alvazo_near_body = jsonTexts.getString("MAGIC_HAPPENS");

                PopulateGeofenceList(jsonObject);

            } catch (JSONException err) {
                // Nothing to see here as well
                Log.e(TAG, "Failed to get JSON data from string" + err.getMessage());
            }
        }

        // Start up the Geofencing API client
        mGeofencingClient = LocationServices.getGeofencingClient(UnityPlayer.currentActivity);
        // Makes onComplete chain addGeofences after this removal finishes, whether or not the
        // removal succeeded.
        initialRemove = true;
        removeGeofences();
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private synchronized GeofencingRequest getGeofencingRequest()
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The geofences track only ENTER, so a device already inside raises no alert at
        // registration.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
        // An empty list makes build() throw; the try in addGeofences catches and logs it.
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Adds geofences, which sets alerts to be notified when the device enters one of the
     * specified geofences. Handles the success or failure results returned by addGeofences().
     */
    private void addGeofences() {

        // Check for permissions, without them we cannot proceed.
        if (!checkLocationPermissions()) {
            Log.e(TAG, "No location services permission, aborting");
            return;
        }
        if (!checkBackgroundPermissions()) {
            Log.e(TAG, "No background location services permission, aborting");
            return;
        }

        // Set before the call so onComplete can tell which operation finished; only one operation
        // is tracked at a time.
        mPendingGeofenceTask = PendingGeofenceTask.ADD;
        try {
            // mGeofencingClient is null until Start gets past its permission checks; the resulting
            // exception is caught and logged here.
            mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(this);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add geofences, reason: " + e.getMessage());
        }
    }

    /**
     * Removes geofences, which stops further notifications when the device enters
     * previously registered geofences.
     */
    public void removeGeofences() {

        // Check for permissions, without them we cannot proceed.
        if (!checkLocationPermissions()) {
            Log.e(TAG, "No location services permission, aborting");
            return;
        }
        if (!checkBackgroundPermissions()) {
            Log.e(TAG, "No background location services permission, aborting");
            return;
        }

        mPendingGeofenceTask = PendingGeofenceTask.REMOVE;

        try {
            // Removal goes by PendingIntent, so it drops every geofence registered with the same
            // intent, not just the current list.
            mGeofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(this);
        } catch (Exception e) {
            Log.e(TAG, "Failed to remove geofences, reason: " + e.getMessage());
        }
    }

    /**
     * Runs when the result of calling {@link #addGeofences()} and/or {@link #removeGeofences()}
     * is available.
     *
     * @param task the resulting Task, containing either a result or error.
     */
    @Override
    public void onComplete(@NonNull Task<Void> task) {

        // A successful REMOVE, or a result arriving in state NONE, stores false.
        if (task.isSuccessful()) {
            // Update state and save in shared preferences.
            if (mPendingGeofenceTask != PendingGeofenceTask.ADD) {
                updateGeofencesAdded(false);
            } else {
                updateGeofencesAdded(true);
            }

            // Send messages back to log or similar
            int messageId = mPendingGeofenceTask == PendingGeofenceTask.ADD ?
                    R.string.geofences_added :
                    R.string.geofences_removed;
            Log.i(TAG, UnityPlayer.currentActivity.getString(messageId));

        } else {
            // Get the status code for the error and log it using a user-friendly message.
            String errorMessage = GeofenceErrorMessages.getErrorString(UnityPlayer.currentActivity,
                    task.getException());
            Log.w(TAG, errorMessage + ", when running: " + mPendingGeofenceTask);
        }

        // Reset before the chained add, which sets ADD itself.
        mPendingGeofenceTask = PendingGeofenceTask.NONE;
        if (initialRemove)
        {
            // Cleared before calling addGeofences so the add's own completion does not start
            // another add.
            initialRemove = false;
            addGeofences();
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the BroadcastReceiver that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            // The first call fixes the notification texts into the extras; only Start resets this
            // cache.
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(UnityPlayer.currentActivity, GeofenceBroadcastReceiver.class);
        intent.putExtra("POI_IS_NEAR_TITLE", poi_near_title);
        intent.putExtra("POI_IS_NEAR_BODY", poi_near_body);
        intent.putExtra("WELCOME_TO_ALVAZO", alvazo_near_title);
        intent.putExtra("MAGIC_HAPPENS", alvazo_near_body);

        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences(). FLAG_MUTABLE lets Location Services fill
        // in the geofence event; Android 12 and later require a mutability flag.
        mGeofencePendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        return mGeofencePendingIntent;
    }


    private void populateGeofenceList()
    {
        for (Map.Entry<String, LatLng> entry : Constants.PREDEFINED_PLACES.entrySet()) {
            // The argument order is longitude, then latitude, as addGeofenceObject expects; the
            // radius is 50 m.
            addGeofenceObject(entry.getKey(), entry.getValue().longitude, entry.getValue().latitude, 50);
        }
    }

    /**
     * This only appends to the list, and Start rebuilds the list. The entries reach Location
     * Services only if they are added before the add that Start chains runs.
     */
    public static void AddGeofenceList(String geofenceJson)
    {
        // Make sure that we have an instance of Geofencing
        if (_instance == null)
        {
            Log.e(TAG, "No instance available when trying to add json data");
            return;
        }

        // Read the geofence data from json
        if (geofenceJson == null || geofenceJson.length() == 0) {
            // Nothing to see here
            Log.e(TAG, "No json data in empty string");
        }
        else {
            try {
                JSONObject jsonObject = new JSONObject(geofenceJson);
                _instance.PopulateGeofenceList(jsonObject);

            } catch (JSONException err) {
                // Nothing to see here as well
                Log.e(TAG, "Failed to get JSON data from string" + err.getMessage());
            }
        }
    }

    /**
     * Expects an "entities" array of objects with "id", "lo" (longitude), "la" (latitude) and an
     * integer "radius" in metres. A malformed entry stops the loop, and the entries before it are
     * kept.
     */
    public void PopulateGeofenceList(JSONObject geofenceData)
    {
        if (geofenceData == null) {
            Log.e(TAG, "No json data");
            return;
        }
        try {
            JSONArray entities = geofenceData.getJSONArray("entities");

            // Add a Geofence object for each of the specified places.
            for (int i = 0; i < entities.length(); i++) {
                JSONObject geofence = entities.getJSONObject(i);
                addGeofenceObject(geofence.getString("id"), geofence.getDouble("lo"), geofence.getDouble("la"), geofence.getInt("radius") );
            }

        } catch (JSONException err) {
            // Nothing to see here as well
            Log.e(TAG, "Failed to get JSON data from string" + err.getMessage());
        }
    }

    /**
     * If the builder rejects an entry (bad coordinates or radius), the entry is logged and
     * skipped, and the rest of the list is unaffected.
     */
    private synchronized void addGeofenceObject(String id, double lng, double lat, int radiusInMeters) {
        Log.i(TAG, "Adding geofenc: " + id + " lo:" + lng + " la:"+ lat);

        try {
            mGeofenceList.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(id)

                    // Set the circular region of this geofence.
                    .setCircularRegion(lat, lng, radiusInMeters)

                    // The geofence never expires.
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    // Set the transition types of interest. Alerts are only generated for these
                    // transition. Only entry transitions are tracked.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)

                    .setLoiteringDelay(60000)

                    // Create the geofence.
                    .build());
        }
        catch ( Exception err ) {
            Log.e(TAG, "Failed add geofence to geofence list" + err.getMessage());
        }
    }

    /**
     * Returns true if geofences were added, otherwise false.
     */
    private boolean getGeofencesAdded() {
        return PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).getBoolean(
                "com.alvazo.geofencing.GEOFENCES_ADDED_KEY", false);
    }

    /**
     * Stores whether geofences were added or removed in the default shared preferences.
     */
    private void updateGeofencesAdded(boolean added) {
        // apply() writes asynchronously; an immediate read still sees the new value in memory.
        PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity)
                .edit()
                .putBoolean("com.alvazo.geofencing.GEOFENCES_ADDED_KEY", added)
                .apply();
    }

    /**
     * Returns true if fine location permission is granted or not required.
     */
    private boolean checkLocationPermissions()
    {
        //if os version is < 23 always return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        // With no current Unity activity there is no context to check against, so the check counts
        // as denied.
        if (UnityPlayer.currentActivity == null ) {
            return false;
        }

        if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        return true;
    }

    /**
     * Returns true if background location permission is granted or not required.
     */
    private boolean checkBackgroundPermissions()
    {
        //if os version is < 29 always return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            return true;
        }

        if (UnityPlayer.currentActivity == null ) {
            return false;
        }

        if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        return true;
    }
}
