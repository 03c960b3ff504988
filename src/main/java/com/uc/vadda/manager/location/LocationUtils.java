/*
 * Shared helpers for LocationCache. geocode reverse-geocodes through the platform Geocoder behind
 * a flag that the first error sets and LocationService.refreshLocation clears. isBetterLocation
 * decides whether a new fix replaces the cached one, first by age and then by accuracy and
 * provider.
 */
package com.uc.vadda.manager.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.format.DateUtils;

import com.uc.vadda.common.BaseApplication;

import java.util.List;
import java.util.Locale;

class LocationUtils {
    /**
     * Static, so one failure disables geocoding for every caller in the process, including
     * LocationCache's restore and update paths.
     */
    private static boolean geocoderDisabled = false;

    static void resetGeocoderFlag() {
        geocoderDisabled = false;
    }

    /**
     * 根据经纬度获取位置<br/>
     * 出错后停用Geocoder，直到重置标记
     * @param latitude 纬度
     * @param longitude 经度
     * @return Address
     */
    static Address geocode(double latitude, double longitude) {
        if (Geocoder.isPresent() && !geocoderDisabled) {
            try {
                Geocoder geoCoder = new Geocoder(BaseApplication.getAppContext(), Locale.getDefault());
                List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 3);
                // An empty result list throws here too, which also disables the Geocoder.
                return addresses.get(0);
            } catch (Exception e) {
                e.printStackTrace();
                geocoderDisabled = true;
            }
        }
        return null;
    }

    /**
     * 判断是否是更好的Location
     * @param location new
     * @param currentBestLocation old
     * @return true or false
     */
    static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > DateUtils.MINUTE_IN_MILLIS * 2;
        // More than two minutes newer wins outright and more than two minutes older loses, before
        // accuracy is looked at.
        boolean isSignificantlyOlder = timeDelta < -DateUtils.MINUTE_IN_MILLIS * 2;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Truncated to an int, so differences under a metre count as equal: 30.4 against 30.0
        // gives 0, neither more nor less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = providerEquals(location.getProvider(), currentBestLocation.getProvider());

        // Worked case: a fix 90 s newer with accuracy 50 against 30 gives a delta of 20; it is
        // newer and less accurate but within 200, so it wins only if the provider matches.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private static boolean providerEquals(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
