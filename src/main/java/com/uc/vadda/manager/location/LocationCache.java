/*
 * Keeps the best-known location for LocationService in one LocationInfo and mirrors it in shared
 * preferences. loadCachedLocation restores the saved fix and geocodes it, then offers the system's
 * last known location. updateLocation accepts a new fix only when LocationUtils judges it better,
 * then stores it in memory with its address and saves it. getLocationInfo returns the same object
 * each time and logs whether it looks usable.
 */
package com.uc.vadda.manager.location;

import android.location.Address;
import android.location.Location;
import android.text.format.DateUtils;

import com.uc.vadda.util.DoubleUtils;
import com.uc.vadda.util.SharedPrefsHelper;

class LocationCache {
    private LocationInfo info = new LocationInfo();

    /**
     * 获取位置
     * @return location
     */
    LocationInfo getLocationInfo() {
        LocationStats.reportLocationTriggered();
        // The stat fails when either coordinate is zero or the fix is over 10 minutes old, so a
        // fix from 11 minutes ago reports failure but is still returned; latitude, longitude and
        // time are set only by storeLocation, so a restore without a newer fix counts as failed.
        if (info == null
                || (DoubleUtils.isEqual(info.latitude, 0) || DoubleUtils.isEqual(info.longitude, 0)
                || System.currentTimeMillis() - info.time > DateUtils.MINUTE_IN_MILLIS * 10)) {
            LocationStats.reportLocationFailed();
        } else {
            LocationStats.reportLocationSuccess();
        }
        return info;
    }

    /**
     * 读取缓存的Location
     */
    void loadCachedLocation(SystemLocationTracker locationScanner) {
        double latitude = 0;
        double longitude = 0;
        try {
            // An unparsable latitude leaves both values at 0; an unparsable longitude leaves only
            // it at 0.
            latitude = Double.parseDouble(SharedPrefsHelper.getString("loc_lat", "0"));
            longitude = Double.parseDouble(SharedPrefsHelper.getString("loc_lon", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String provider = SharedPrefsHelper.getString("loc_provider", "");
        long startTime = SharedPrefsHelper.getLong("loc_time");
        float accuracy = SharedPrefsHelper.getFloat("loc_accuracy");
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(startTime);
        location.setAccuracy(accuracy);
        // Only the Location object is restored here, and it becomes the baseline that
        // isBetterLocation compares new fixes against.
        info.location = location;
        Address address = LocationUtils.geocode(latitude, longitude);
        if (address != null) {
            info.countryName = address.getCountryName();
            info.countryCode = address.getCountryCode();
            info.adminArea = address.getAdminArea();
            info.locality = address.getLocality();
        }

        Location best = locationScanner.getLastKnownLocation();
        if (best != null) {
            updateLocation(best);
        }
    }

    /**
     * 更新Location
     */
    void updateLocation(Location location) {
        if (LocationUtils.isBetterLocation(location, info.location)) {
            storeLocation(location);
            saveToPrefs();
        }
    }

    /**
     * 更新内存中的Location
     */
    private void storeLocation(Location location) {
        info.location = location;
        info.latitude = location.getLatitude();
        info.longitude = location.getLongitude();
        info.provider = location.getProvider();
        info.time = location.getTime();
        info.accuracy = location.getAccuracy();

        Address address = LocationUtils.geocode(location.getLatitude(), location.getLongitude());
        if (address != null) {
            info.countryName = address.getCountryName();
            info.countryCode = address.getCountryCode();
            info.adminArea = address.getAdminArea();
            info.locality = address.getLocality();
        }
    }

    /**
     * 存储Location
     */
    private void saveToPrefs() {
        SharedPrefsHelper.putString("loc_lat", String.valueOf(info.location.getLatitude()));
        SharedPrefsHelper.putString("loc_lon", String.valueOf(info.location.getLongitude()));
        SharedPrefsHelper.putString("loc_provider", info.provider);
        SharedPrefsHelper.putLong("loc_time", info.time);
        SharedPrefsHelper.putFloat("loc_accuracy", info.accuracy);
    }
}
