/*
 * Turns a geofence transition broadcast into a local notification. onReceive parses the intent
 * into a GeofencingEvent and drops errors, transitions other than entering, and anything that
 * arrives while MainActivity.IsAppInFocus is set. For every other event it calls sendNotification
 * once per triggering geofence. The title and body are picked by whether the geofence's request id
 * is a key of Constants.PREDEFINED_PLACES, so the registering intent must carry all four text
 * extras; a missing one gives a null title or body.
 */
package com.alvazo.geofencing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.alvazo.mercury.resources.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives Location Services' geofence transitions and posts a notification on entering, unless
 * the game is in focus. The texts come from the extras that MainActivity put in the intent.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // fromIntent gives null for an intent that holds no geofencing event, and such broadcasts
        // are ignored.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            return;
        }
        if (geofencingEvent.hasError()) {
            Log.e(MainActivity.TAG, "Geofencing event error: "
                    + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }
        // Exit and dwell transitions post nothing, and neither does an enter while the game has
        // focus.
        if (geofencingEvent.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER || MainActivity.IsAppInFocus) {
            return;
        }

        // One event can name several geofences, for example two overlapping circles entered at
        // once, and each gets its own notification.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            String id = geofence.getRequestId();
            if (Constants.PREDEFINED_PLACES.containsKey(id)) {
                sendNotification(context, id, intent.getStringExtra("WELCOME_TO_ALVAZO"), intent.getStringExtra("MAGIC_HAPPENS"));
            } else {
                sendNotification(context, id, intent.getStringExtra("POI_IS_NEAR_TITLE"), intent.getStringExtra("POI_IS_NEAR_BODY"));
            }
        }
    }

    private void sendNotification(Context context, String id, String title, String body) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sound is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.poi);
        String channelId = context.getString(R.string.default_notification_channel_id);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound can't be changed once the channel exists, so it is set only when
            // the channel is first created; later calls reuse the channel as it is.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            // Before Android O there are no channels, so the sound goes on the notification
            // itself.
            builder = new Notification.Builder(context).setSound(sound);
        }

        builder.setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.generic_icon_poi_big))
                .setColor(context.getColor(R.color.local_notification_color))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        // The request id's hash is the notification id, so entering the same geofence again
        // replaces its notification rather than adding a second one; two ids with equal hashes
        // would also replace each other.
        notificationManager.notify(id.hashCode(), builder.build());
    }
}
