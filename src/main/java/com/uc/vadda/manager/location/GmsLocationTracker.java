/*
 * Tracks location through the fused provider for LocationService, forwarding every fix to its
 * callback and logging progress through LocationStats. Play Services availability is checked once
 * at construction. start connects the lazily built client unless it is already connecting or
 * connected, and onConnected then asks for updates every 5 minutes. stop logs a timeout when no
 * usable fix arrived since start, removes updates and disconnects. gotLocation, reset by start,
 * stops connection events from being logged once a usable fix has arrived and limits the success
 * event to the first such fix.
 */
package com.uc.vadda.manager.location;

import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.DoubleUtils;

class GmsLocationTracker implements LocationListener {
    private GoogleApiClient client;
    private LocationCallback callback;
    /**
     * Stays false if the availability check throws; start then only logs its stats and stop does
     * nothing.
     */
    private boolean gmsAvailable = false;
    private boolean gotLocation = false;

    GmsLocationTracker(LocationCallback callback) {
        try {
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(BaseApplication.getAppContext());
            gmsAvailable = (errorCode == ConnectionResult.SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.callback = callback;
    }

    void start() {
        gotLocation = false;
        LocationStats.reportGmsTriggered();
        if (!gmsAvailable) {
            LocationStats.reportGmsNotAvailable();
        } else if (!getClient().isConnecting() && !getClient().isConnected()) {
            getClient().connect();
        }
    }

    void stop() {
        if (gmsAvailable) {
            if (!gotLocation) {
                LocationStats.reportGmsFailed("timeout");
            }
            // Updates are removed only when connected; the client is then disconnected, which also
            // cancels a pending connection.
            if (getClient().isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(getClient(), this);
            }
            getClient().disconnect();
        }
    }

    private GoogleApiClient getClient() {
        if (client == null) {
            // Built on first use with the application instance; stop disconnects but keeps it, so
            // the next start reconnects this same client.
            client = new GoogleApiClient.Builder(BaseApplication.getInstance())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            if (!gotLocation) {
                                LocationStats.reportGmsConnected();
                            }
                            LocationRequest request = createLocationRequest();
                            try {
                                // A failure here is only printed; no updates arrive and stop later
                                // logs the timeout.
                                LocationServices.FusedLocationApi.requestLocationUpdates(getClient(), request, GmsLocationTracker.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            if (!gotLocation) {
                                LocationStats.reportGmsConnectSlow();
                            }
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            if (!gotLocation) {
                                LocationStats.reportGmsConnectFailed();
                            }
                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
        }
        return client;
    }

    private LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(DateUtils.MINUTE_IN_MILLIS * 5); // 5 min interval
        // Accepts fixes as often as every minute when other requests produce them.
        request.setFastestInterval(60000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix counts as usable when either coordinate is non-zero, so only an exact 0,0 is
        // rejected for stats; the callback below still gets every fix, 0,0 included.
        if ((!DoubleUtils.isEqual(location.getLongitude(), 0)
                || !DoubleUtils.isEqual(location.getLatitude(), 0))
                && !gotLocation) {
            LocationStats.reportGmsSuccess();
            gotLocation = true;
        }
        if (callback != null) {
            callback.onLocationReceived(location);
        }
    }
}
