/*
 * Holds one location's coordinates and geocoded address; the package-private fields are filled by
 * LocationCache alongside the public ones.
 */
package com.uc.vadda.manager.location;

import android.location.Location;

public class LocationInfo {
    public double latitude;
    public double longitude;
    public String countryCode;
    public String countryName;
    public String locality;
    public String adminArea;
    Location location;
    String provider;
    long time;
    float accuracy;
}
