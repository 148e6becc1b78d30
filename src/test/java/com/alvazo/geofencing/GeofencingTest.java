/*
 * Tests the geofencing plug-in against the Play services stub: registering the predefined places
 * together with JSON entities, adding more, removing all, logging of harmless failures,
 * error-message mapping, and which notification entering a geofence posts. setUp gives each test a
 * fresh activity with both location permissions, a cleared singleton, focus off and an empty stub.
 * Every static call is followed by idling the main looper, so the asynchronous tasks finish before
 * the asserts. The helpers read results back as text: kept geofences, the added flag from default
 * preferences, the log under MainActivity.TAG and the posted notifications.
 */
package com.alvazo.geofencing;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import playservices.ShadowLocationServices;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    /**
     * The four texts that end up as notification title and body, nested under texts next to
     * entities.
     */
    private static final String TEXTS = "\"texts\": {\"POI_IS_NEAR_TITLE\": \"Near\", \"POI_IS_NEAR_BODY\": \"Look\","
            + " \"WELCOME_TO_ALVAZO\": \"Welcome\", \"MAGIC_HAPPENS\": \"Magic\"}";
    /**
     * Entities give lo before la, while kept() prints latitude first, so entity a shows as a 52.6
     * 13.5 120.0.
     */
    private static final String JSON = "{" + TEXTS + ", \"entities\": [{\"id\": \"a\", \"lo\": 13.5, \"la\": 52.6, \"radius\": 120},"
            + " {\"id\": \"b\", \"lo\": 2.35, \"la\": 48.85, \"radius\": 80}]}";
    /**
     * The line expected for the only entry of Constants.PREDEFINED_PLACES; the test expects radius
     * 50.0 for it.
     */
    private static final String PREDEFINED = "PREDEFINED_PLACE 52.52 13.4 50.0";

    private Activity activity;
    private MainActivity plugin;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        // Each test is a new game process: Unity creates the one instance first.
        ReflectionHelpers.setStaticField(MainActivity.class, "_instance", null);
        MainActivity.SetAppInFocus(false);
        // The stub's state is static, so without this one test's geofences and device position
        // would carry into the next.
        ShadowLocationServices.reset();
        plugin = new MainActivity();
    }

    @Test
    public void startGeofencesRegistersThePredefinedPlacesAndTheEntities() {
        MainActivity.StartGeofences(JSON);
        // StartGeofences returns before its tasks complete; idling runs them so kept and the log
        // are final.
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of(PREDEFINED, "a 52.6 13.5 120.0", "b 48.85 2.35 80.0"), kept());
        assertTrue(geofencesAdded());
        assertTrue(log().contains(activity.getString(R.string.geofences_added)));
        // Play services fills the event extras into the PendingIntent when it sends it, so the
        // intent has to be mutable.
        PendingIntent intent = ReflectionHelpers.getField(plugin, "mGeofencePendingIntent");
        assertTrue((shadowOf(intent).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
    }

    @Test
    public void addGeofenceListRightAfterStartRegistersItsEntitiesToo() {
        MainActivity.StartGeofences(JSON);
        // Called before idling, while the start is still pending, and c must still be kept after a
        // and b.
        MainActivity.AddGeofenceList("{\"entities\": [{\"id\": \"c\", \"lo\": 10, \"la\": 50, \"radius\": 60}]}");
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of(PREDEFINED, "a 52.6 13.5 120.0", "b 48.85 2.35 80.0", "c 50.0 10.0 60.0"), kept());
    }

    @Test
    public void removeGeofencesRemovesAll() {
        MainActivity.StartGeofences(JSON);
        shadowOf(getMainLooper()).idle();
        plugin.removeGeofences();
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of(), kept());
        assertFalse(geofencesAdded());
        assertTrue(log().contains(activity.getString(R.string.geofences_removed)));
    }

    @Test
    public void harmlessMistakesAreLogged() {
        // An empty string has no entities and no texts, yet the predefined place is still
        // registered.
        MainActivity.StartGeofences("");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(PREDEFINED), kept());

        StringBuilder entities = new StringBuilder();
        // 100 entities plus the predefined place make 101, one over the stub's limit of 100, so
        // the add fails and the kept list ends empty.
        for (int i = 0; i < ShadowLocationServices.MAX_GEOFENCES; i++) {
            entities.append(i == 0 ? "" : ",").append("{\"id\": \"e").append(i).append("\", \"lo\": 1, \"la\": 1, \"radius\": 10}");
        }
        MainActivity.StartGeofences("{" + TEXTS + ", \"entities\": [" + entities + "]}");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), kept());
        assertTrue(log().contains(activity.getString(R.string.geofence_too_many_geofences) + ", when running: ADD"));

        // With background location denied the plug-in stops before registering, so the list stays
        // empty as the failed add left it.
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_BACKGROUND_LOCATION);
        MainActivity.StartGeofences(JSON);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), kept());
        assertTrue(log().contains("No background location services permission, aborting"));
    }

    @Test
    public void errorMessagesTellTheGeofenceStatusCodes() {
        assertEquals(activity.getString(R.string.geofence_not_available), GeofenceErrorMessages.getErrorString(activity,
                new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))));
        assertEquals(activity.getString(R.string.geofence_too_many_pending_intents), GeofenceErrorMessages.getErrorString(activity,
                new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS))));
        // Anything that is not an ApiException gets the unknown-error text.
        assertEquals(activity.getString(R.string.unknown_geofence_error), GeofenceErrorMessages.getErrorString(activity,
                new IllegalStateException()));
    }

    @Test
    public void enteringAnEntityNotifiesWithThePoiTexts() throws Exception {
        MainActivity.StartGeofences(JSON);
        shadowOf(getMainLooper()).idle();
        // Moving onto entity a's centre enters only a, so the POI texts are used.
        ShadowLocationServices.moveDevice(activity, 52.6, 13.5);
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of("Near / Look"), notifications());
    }

    @Test
    public void enteringAPredefinedPlaceWelcomesUnlessTheAppIsInFocus() throws Exception {
        MainActivity.StartGeofences(JSON);
        shadowOf(getMainLooper()).idle();
        // Reads the only predefined place from Constants instead of repeating its coordinates.
        LatLng place = Constants.PREDEFINED_PLACES.values().iterator().next();
        ShadowLocationServices.moveDevice(activity, place.latitude, place.longitude);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("Welcome / Magic"), notifications());

        MainActivity.SetAppInFocus(true);
        // The device leaves the predefined place and enters a, but with focus on nothing is posted
        // and the list still holds only the welcome.
        ShadowLocationServices.moveDevice(activity, 52.6, 13.5);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("Welcome / Magic"), notifications());
    }

    /**
     * Each kept geofence as id, latitude, longitude and radius, in the stub's order.
     */
    private static List<String> kept() {
        List<String> kept = new ArrayList<>();
        for (Geofence geofence : ShadowLocationServices.getKeptGeofences()) {
            kept.add(geofence.getRequestId() + " " + geofence.getLatitude() + " " + geofence.getLongitude() + " " + geofence.getRadius());
        }
        return kept;
    }

    private boolean geofencesAdded() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("com.alvazo.geofencing.GEOFENCES_ADDED_KEY", false);
    }

    private static String log() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // Every notification posted since setUp, each as title / text.
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }
}
