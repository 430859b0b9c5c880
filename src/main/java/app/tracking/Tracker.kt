/*
 * Holds one process-wide location fix. init checks permission, seeds the fix from each enabled
 * provider's last known location and subscribes to updates, and onLocationChanged keeps only the
 * newest fix by its time.
 */
package app.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Keeps the device's location for the events, when the app may read it.
 */
class Tracker private constructor(private val context: Context) : LocationListener {
    /**
     * Null until an init with permission has found or received a fix.
     */
    var location: Location? = null
        private set

    @SuppressLint("MissingPermission")
    fun init() {
        // Either fine or coarse permission is enough.
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in locationManager.getProviders(true)) {
            locationManager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
            // Updates come at most every 60 seconds with no minimum distance, delivered on the
            // main looper.
            locationManager.requestLocationUpdates(provider, 60_000L, 0f, this, Looper.getMainLooper())
        }
    }

    override fun onLocationChanged(location: Location) {
        // The newest fix wins, whichever provider gave it.
        if (this.location.let { it == null || location.time >= it.time }) this.location = location
    }

    companion object {
        private var instance: Tracker? = null

        /**
         * The application context is kept, so no activity is held; later callers get the same
         * instance whatever context they pass.
         */
        fun getInstance(context: Context): Tracker =
            instance ?: Tracker(context.applicationContext).also { instance = it }
    }
}
