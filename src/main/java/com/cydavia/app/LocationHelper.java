/*
 * Single app-wide holder of a GPS listener that turns each fix's speed from m/s into km/h and
 * stores it with PubParam.setSpeed. requestLocationUpdate starts updates with a 1000 ms minimum
 * interval and no minimum distance, delivered on the main looper. releaseLocation removes the same
 * listener object, so the two calls pair up.
 */
package com.cydavia.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * GPS updates while the app runs. Each fix's speed (m/s) goes to PubParam.setSpeed in km/h.
 */
public class LocationHelper {
    private static LocationHelper instance;
    private LocationManager mLocationManager;

    /**
     * One final listener instance, so removeUpdates unregisters exactly what
     * requestLocationUpdates added.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // One m/s is 3.6 km/h: a fix at 10 m/s stores 36 km/h.
            PubParam.getInstance().setSpeed(location.getSpeed() * 3.6f);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationHelper(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, so the singleton does not keep the calling activity
            // alive.
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Called once the location permission is granted. */
    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdate() {
        // Passing the main looper makes the callbacks run on the UI thread, whatever thread calls
        // this method.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mListener, Looper.getMainLooper());
    }

    public void releaseLocation() {
        mLocationManager.removeUpdates(mListener);
    }
}
