/*
 * Keeps one shared GPS helper. The first getInstance call fetches the system LocationManager and
 * creates the instance; requestGpsUpdates depends on that call and swaps in a fresh
 * GpsLocationListener for continuous GPS updates. The latest fix is read from the static
 * lastLocation through getLastLocation, which returns null until something is stored there.
 */
package com.quarivio.lbs;

import android.content.Context;
import android.location.LocationListener;

final class GpsLocator {
    
    private static GpsLocator instance;
    private static android.location.LocationManager locationManager;
    private static LocationListener gpsListener;
    
    static GeoPoint lastLocation;

    private GpsLocator() {
    }
    
    protected final void requestGpsUpdates() {
        
        
        // Unregister the previous listener first, so repeated calls keep a single GPS
        // subscription.
        if (gpsListener != null) locationManager.removeUpdates(gpsListener);
        gpsListener = new GpsLocationListener(this);
        // Zero minimum time and distance ask for every fix the provider delivers.
        locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

    }
    
    protected static GpsLocator getInstance(final Context context) {
        if (instance == null) {
            locationManager = (android.location.LocationManager)context
                            .getSystemService(Context.LOCATION_SERVICE);
            instance = new GpsLocator();
        }
        return instance;
    }
    
    protected static GeoPoint getLastLocation() {
        return lastLocation;
    }
}
