/*
 * Resolves the device's location once per refresh and stores its coordinates and address in
 * AppConfig. refresh first takes the system's last known fix synchronously. Only when that is null
 * does it ask GmsLocationProvider, whose answer arrives later through a listener and is dropped
 * when null. handleLocation writes latitude, longitude and fix time, then reverse-geocodes the
 * point and writes each non-empty address field under its own key.
 */
package com.uc.vadda.manager.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.log.Logger;

import java.util.List;
import java.util.Locale;

public class LocationResolver {
    private static LocationResolver instance;

    /**
     * The first caller's context is kept for the life of the process; a null one makes the
     * constructor throw.
     */
    public static LocationResolver getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationResolver.class) {
                if (instance == null) {
                    instance = new LocationResolver(context);
                }
            }
        }
        return instance;
    }

    private Context context;

    private LocationResolver(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        this.context = context;
    }

    public void refresh() {
        Location location = SystemLocationProvider.getInstance().requestLocation(context);
        if (location != null) {
            handleLocation(location);
        } else {
            GmsLocationProvider.getInstance(context)
                    .requestLocation((new OnLocationFoundListener() {
                        @Override
                        public void onLocationFound(Location loc) {
                            // A null from the fused provider leaves earlier stored values
                            // unchanged.
                            if (loc != null) {
                                handleLocation(loc);
                            }
                        }
                    }));
        }
    }

    private void handleLocation(Location loc) {
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();

        // Coordinates are saved before geocoding, so they persist even when the address lookup
        // fails.
        saveCoordinates(lat, lon, loc.getTime());
        resolveAddress(lat, lon);
    }

    private void saveCoordinates(double lat, double lon, long location_time) {
        AppConfig.putDouble("lat", lat);
        AppConfig.putDouble("lon", lon);
        AppConfig.putLong("location_time", location_time);
    }

    /**
     * Does nothing without a Geocoder backend, so coordinates can change while country and city
     * keep older values.
     */
    private void resolveAddress(double lat, double lon) {
        if (Geocoder.isPresent()) {
            Address address = geocodeAddress(lat, lon);
            if (address != null) {
                String countryCode = address.getCountryCode();
                String countryName = address.getCountryName();
                String admin = address.getAdminArea();
                String cityName = address.getLocality();
                String thoroughfare = address.getAddressLine(0);
                if (AppConfig.debugEnabled) {
                    Logger.logInfo("Location",
                            "得到位置当前\n经度："
                                    + String.valueOf(address.getLongitude()) + "\n纬度："
                                    + String.valueOf(address.getLatitude()) + "\n"
                                    + "countryCode：" + countryCode + "\n"
                                    + "countryName：" + countryName + "\n"
                                    + "admin：" + admin + "\n"
                                    + "cityName：" + cityName + "\n"
                                    + "thoroughfare：" + thoroughfare
                    );
                }
                // Each field is written only when non-empty, so a sparse address never clears a
                // value stored by an earlier refresh.
                if (!TextUtils.isEmpty(countryCode)) {
                    AppConfig.writeValue("country", countryCode);
                }

                if (!TextUtils.isEmpty(countryName)) {
                    AppConfig.writeValue("country_n", countryName);
                }

                if (!TextUtils.isEmpty(admin)) {
                    AppConfig.writeValue("admin", admin);
                }

                if (!TextUtils.isEmpty(cityName)) {
                    AppConfig.writeValue("city", cityName);
                }

                if(!TextUtils.isEmpty(thoroughfare)){
                    AppConfig.writeValue("thoroughfare", thoroughfare);
                }
            }
        }
    }

    private static Address geocodeAddress(double lat, double lon) {
        Address address = null;
        try {
            Geocoder geoCoder = new Geocoder(BaseApplication.getAppContext(), Locale.getDefault());
            // Up to three results are requested but only the first is used; an empty list makes
            // get(0) throw, which is caught and yields null like any other failure.
            List<Address> addresses = geoCoder.getFromLocation(lat, lon, 3);
            address = addresses.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    public interface OnLocationFoundListener {
        void onLocationFound(Location loc);
    }
}
