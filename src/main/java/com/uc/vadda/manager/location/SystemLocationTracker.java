/*
 * Tracks network-provider fixes from the platform LocationManager for LocationService and forwards
 * each usable fix to its callback. start resets gotFix, registers for updates and logs which
 * providers are enabled. stop logs a timeout when no usable fix arrived since start and removes
 * the listener. getLastKnownLocation is read separately by LocationCache when it loads, and the
 * manager is looked up lazily from the application context.
 */
package com.uc.vadda.manager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.DoubleUtils;

class SystemLocationTracker {
    private LocationManager locationManager;
    private LocationListener listener;
    private LocationCallback callback;
    /**
     * Reset by start and set by the first usable fix, so success is logged once per session and
     * stop knows whether to log a timeout.
     */
    private boolean gotFix = false;

    SystemLocationTracker(LocationCallback callback) {
        this.callback = callback;
        listener = new SystemLocationListener();
    }

    void start() {
        gotFix = false;
        LocationStats.reportSystemLocationTriggered();
        try {
            // At most one update per 60 s and only after moving 100 m; a registration failure logs
            // its exception message as the fail reason.
            getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, listener);
        } catch (Exception e) {
            e.printStackTrace();
            LocationStats.reportSystemLocationFailed(e.getMessage());
        }
        LocationStats.reportSystemProviders(
                getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER),
                getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    void stop() {
        if (!gotFix) {
            LocationStats.reportSystemLocationFailed("timeout");
        }
        try {
            getLocationManager().removeUpdates(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Location getLastKnownLocation() {
        try {
            Location location = null;
            if (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // Network is tried only when GPS gave nothing and network is enabled; with both off
            // the result is null.
            if (location == null && getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) BaseApplication.getAppContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    private class SystemLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Drops null and exact 0,0 fixes; a point with only one zero coordinate passes.
            if (location == null
                    || (DoubleUtils.isEqual(location.getLatitude(), 0)
                    && DoubleUtils.isEqual(location.getLongitude(), 0))) {
                return;
            }
            if (!gotFix) {
                LocationStats.reportSystemLocationSuccess();
                gotFix = true;
            }
            if (callback != null) {
                callback.onLocationReceived(location);
            }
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
    }
}
