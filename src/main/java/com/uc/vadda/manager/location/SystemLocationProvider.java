/*
 * Gives LocationResolver a synchronous location from the platform LocationManager. requestLocation
 * registers network updates with a listener that ignores every callback, reads the last known fix,
 * removes the listener, and logs whether a fix was found and how long the call took. The result is
 * whatever the platform already holds; no new fix is awaited.
 */
package com.uc.vadda.manager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.uc.vadda.common.Analytics;

public class SystemLocationProvider {

    private static SystemLocationProvider instance;

    public static SystemLocationProvider getInstance() {
        if (instance == null) {
            synchronized (SystemLocationProvider.class) {
                if (instance == null) {
                    instance = new SystemLocationProvider();
                }
            }
        }
        return instance;
    }

    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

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

    private SystemLocationProvider() {

    }

    Location requestLocation(Context context) {
        long start = System.currentTimeMillis();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                // Updates every 1000 ms or 1 m; a missing provider or permission is swallowed and
                // the read below still runs.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, listener);
            } catch (IllegalArgumentException ignored) {
            } catch (SecurityException ignored) {
            }
        }
        Location location = getLastKnown(context);
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        // type is 1 when a fix was found, else 0; totaltime covers registering, reading and
        // removing.
        Analytics.getInstance().logEvent("location_time",
                "type", location != null ? 1 : 0,
                "totaltime", System.currentTimeMillis() - start);
        return location;
    }

    private Location getLastKnown(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location location = null;
            try {
                // GPS is read only when enabled; the network provider is read whenever GPS gave
                // nothing, enabled or not.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                return location;
            } catch (SecurityException ignored) {
            }
        }
        // A missing permission ends in null rather than an exception.
        return null;
    }

}
