// Stand-in for the Google Play services app, which keeps an app's geofences and watches the
// device's location: a Robolectric shadow of LocationServices (named in robolectric.properties)
// whose GeofencingClient keeps the geofences here, and whose moveDevice plays the device's part.
package playservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    /** The number of geofences that Play services keeps for one app at the most. */
    public static final int MAX_GEOFENCES = 100;

    private static final Map<PendingIntent, Map<String, Geofence>> kept = new LinkedHashMap<>();
    private static Location deviceLocation;

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) {
        // Unlike the real client, which goes through the Play services app and requires the
        // location permission, this one checks no permission, and every client it returns shares
        // the static kept map.
        return new Client();
    }

    /** Every geofence kept now, in the order they were added. */
    public static List<Geofence> getKeptGeofences() {
        List<Geofence> all = new ArrayList<>();
        for (Map<String, Geofence> geofences : kept.values()) {
            all.addAll(geofences.values());
        }
        return all;
    }

    /**
     * Moves the device: each PendingIntent whose ENTER geofences the device passes into from
     * outside is sent with the extras that GeofencingEvent.fromIntent reads.
     */
    public static void moveDevice(Context context, double latitude, double longitude) throws PendingIntent.CanceledException {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        for (Map.Entry<PendingIntent, Map<String, Geofence>> entry : kept.entrySet()) {
            ArrayList<byte[]> triggering = new ArrayList<>();
            for (Geofence geofence : entry.getValue().values()) {
                // Only enter transitions are sent here; the real Play services also delivers exit
                // and dwell transitions.
                if ((geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0
                        && isInside(location, geofence) && (deviceLocation == null || !isInside(deviceLocation, geofence))) {
                    Parcel parcel = Parcel.obtain();
                    ((Parcelable) geofence).writeToParcel(parcel, 0);
                    triggering.add(parcel.marshall());
                    parcel.recycle();
                }
            }
            if (!triggering.isEmpty()) {
                Intent event = new Intent()
                        .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                        .putExtra("com.google.android.location.intent.extra.triggering_location", location);
                entry.getKey().send(context, 0, event);
            }
        }
        deviceLocation = location;
    }

    private static boolean isInside(Location location, Geofence geofence) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                geofence.getLatitude(), geofence.getLongitude(), distance);
        return distance[0] <= geofence.getRadius();
    }

    /** Forgets every geofence and the device's position, as a newly installed Play services. */
    public static void reset() {
        kept.clear();
        deviceLocation = null;
    }

    private static class Client implements GeofencingClient {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            Map<String, Geofence> before = kept.getOrDefault(pendingIntent, new LinkedHashMap<>());
            Map<String, Geofence> geofences = new LinkedHashMap<>(before);
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
            }
            if (getKeptGeofences().size() - before.size() + geofences.size() > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            kept.put(pendingIntent, geofences);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent pendingIntent) {
            kept.remove(pendingIntent);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> requestIds) {
            // Throws instead of removing the listed ids, as the real client would.
            throw new UnsupportedOperationException("not called by the plug-ins");
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            throw new UnsupportedOperationException("not called by the plug-ins");
        }
    }
}
