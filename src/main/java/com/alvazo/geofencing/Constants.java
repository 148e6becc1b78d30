package com.alvazo.geofencing;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants used by the geofencing plug-in.
 */
final class Constants {

    private Constants() {
    }

    /**
     * The places that every StartGeofences registers, by request id. A placeholder: one place,
     * until the game's own list is known.
     */
    static final Map<String, LatLng> PREDEFINED_PLACES = new HashMap<>();

    static {
        PREDEFINED_PLACES.put("PREDEFINED_PLACE", new LatLng(52.52, 13.40));
    }
}
