/*
 * Runs in the background, asks the GPS provider for a fix about every second with no minimum
 * distance, and rebroadcasts each fix as an intent carrying the Location under "location". The
 * listening flag keeps repeated start commands from registering twice and lets onDestroy remove
 * only updates that were requested.
 */
package eu.telnotor.chronortracking

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import androidx.core.content.ContextCompat

/**
 * Started by MainActivity; sends each location fix to this app alone as a "LocationBroadcast".
 */
class LocationService : Service(), LocationListener {
    private lateinit var locationManager: LocationManager
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Without a granted location permission there are no updates to ask for.
        if (!listening && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // No looper is passed, so updates arrive on the thread that calls onStartCommand,
            // which is the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
            listening = true
        }
        // START_STICKY lets the system recreate a killed service and call this again, possibly
        // with a null intent, which is not read here.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val intent = Intent("LocationBroadcast")
        intent.setPackage(packageName)
        intent.putExtra("location", location)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (listening) {
            locationManager.removeUpdates(this)
        }
    }
}
