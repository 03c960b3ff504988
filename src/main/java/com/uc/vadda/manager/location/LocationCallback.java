/*
 * Receives each fix a tracker forwards to LocationService for caching.
 */
package com.uc.vadda.manager.location;

import android.location.Location;

interface LocationCallback {
    void onLocationReceived(Location location);
}
