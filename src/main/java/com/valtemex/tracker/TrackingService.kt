/*
 * Runs a foreground service that reads GPS fixes and posts each one as JSON to a portal endpoint.
 * onStartCommand copies the actor and token extras into companion fields, shows the ongoing
 * sharing notification and asks for GPS updates on the main looper. onLocationChanged then builds
 * a body from each fix and the current actor, and sends it with the token on a new thread.
 * onDestroy stops the updates, clears the companion state, removes the sharing notification and
 * posts a dismissible one saying sharing stopped. Both notifications rely on the channel that
 * onCreate creates first.
 */
package com.valtemex.tracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Foreground service that sends the on-duty driver's location fixes to the portal. MainActivity
 * starts it with the "actor" and "token" extras and stops it when the driver goes off duty.
 */
class TrackingService : Service(), LocationListener {

    companion object {
        const val CHANNEL_ID = "tracking"
        /**
         * Two ids let the stopped notification outlive stopForeground(STOP_FOREGROUND_REMOVE),
         * which removes only the notification shown under NOTIF_SHARING.
         */
        const val NOTIF_SHARING = 1
        const val NOTIF_STOPPED = 2
        @Volatile var running = false
        @Volatile var actor: String? = null
        @Volatile var token: String? = null
        // Where each fix is posted; a run on this machine points it at the portal replacement.
        @Volatile var endpoint = "${MainActivity.APP_URL}/api/tracker/location"
    }

    /**
     * These getters look up the service on each access, so they work only once the service has a
     * context, from onCreate on.
     */
    private val locationManager get() = getSystemService(LOCATION_SERVICE) as LocationManager
    private val notificationManager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onCreate() {
        super.onCreate()
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started again with another actor or token, the service takes the new ones.
        actor = intent?.getStringExtra("actor")
        // A missing extra leaves null here. A null actor is then dropped from the posted JSON,
        // because JSONObject.put with a null value removes the key.
        token = intent?.getStringExtra("token")
        running = true
        val n = notification(R.string.notif_sharing, true)
        // startForeground with a service type exists only from API 29, and the location type is
        // what lets a foreground service keep receiving fixes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_SHARING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_SHARING, n)
        }
        // Uses the GPS provider only, at most one fix every 10 000 ms and with no minimum
        // distance, so a device standing still keeps reporting. Without the location permission
        // this call throws SecurityException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0f, this, Looper.getMainLooper())
        // If the system kills the service, it is not recreated, so sharing resumes only when the
        // service is started again.
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val body = JSONObject()
            .put("actor", actor)
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("recorded_at", location.time)
            .toString()
        // Token and endpoint are read here on the main thread, so a post already under way keeps
        // them even if onDestroy clears the token or the endpoint is changed.
        val auth = "Bearer $token"
        val url = endpoint
        // Network access is not allowed on the main thread.
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", auth)
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode completes the exchange and waits for the reply, but the
                // status is not used. Any exception in this block drops that fix, with no retry.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) { }
        }.start()
    }

    override fun onDestroy() {
        // Updates stop first, so no fix is handled after actor and token are cleared.
        locationManager.removeUpdates(this)
        running = false
        actor = null
        token = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        notificationManager.notify(NOTIF_STOPPED, notification(R.string.notif_stopped, false))
        super.onDestroy()
    }

    private fun notification(text: Int, ongoing: Boolean): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_track)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(text))
            .setOngoing(ongoing)
            .build()
}
