/*
 * Gets one location fix from the fused location provider for LocationResolver and passes it to a
 * single stored listener. A lazily created singleton builds its client only when Play Services
 * reports success at construction; without one, connectClient answers null straight away.
 * requestLocation stores the listener, logs a start event, then either asks for updates on a
 * connected client or connects first and lets onConnected ask for them. Results are delivered
 * through notifyLocation or notifyNoLocation, which log an end event and call the listener stored
 * by the latest request.
 */
package com.uc.vadda.manager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.log.Logger;

/**
 * One-shot fused location: each requestLocation starts updates, and the first delivered fix removes
 * them and disconnects.
 */
public class GmsLocationProvider implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Created once by getInstance with the context of the first call; contexts passed later are
     * ignored.
     */
    private static GmsLocationProvider instance;

    public static GmsLocationProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (GmsLocationProvider.class) {
                if (instance == null) {
                    instance = new GmsLocationProvider(context);
                }
            }
        }
        return instance;
    }

    private Context context;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationResolver.OnLocationFoundListener callback;
    /**
     * Set once at construction and reported with every result event; it is not rechecked.
     */
    private boolean gmsInstalled;

    private GmsLocationProvider(Context context) {
        this.context = context;
        this.gmsInstalled = isGmsAvailable(this.context);
        if (gmsInstalled) {
            initClient(this.context);
        }
    }

    private static boolean isGmsAvailable(Context context) {
        int v = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return v == ConnectionResult.SUCCESS;
    }

    private void initClient(Context context) {
        // High accuracy, wanting a fix every 10 s and accepting one as often as every 5 s; only
        // the first fix is used before updates are removed.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // A failed connection counts as no location for the waiting listener.
                        notifyNoLocation();
                    }
                })
                .build();
    }

    private void connectClient() {
        if (apiClient == null) {
            // apiClient is null when Play Services was missing at construction, so the request
            // ends with no location.
            notifyNoLocation();
        } else {
            try {
                apiClient.connect();
            } catch (Exception e) {
                notifyNoLocation();
            }
        }
    }

    /**
     * Callers reach this from onConnected or after requestLocation saw the client connected; it
     * checks only that the API and client exist.
     */
    private void requestIfConnected() {
        if (LocationServices.FusedLocationApi != null && apiClient != null) {
            requestUpdates();
        }
    }

    private void requestUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
            notifyNoLocation();
        }
    }

    private void removeUpdates() {
        if (LocationServices.FusedLocationApi != null && apiClient != null) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                // Disconnecting after removal makes the next requestLocation connect again.
                apiClient.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logInfo("VGMSLocation", "onLocationChanged");
        // Updates are removed before notifying, so the listener gets at most this one fix from
        // these updates.
        removeUpdates();
        if (location != null) {
            notifyLocation(location);
        } else {
            notifyNoLocation();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logInfo("VGMSLocation", "onConnected");
        requestIfConnected();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    void requestLocation(LocationResolver.OnLocationFoundListener callback) {
        // Replaces any earlier listener; a request still pending from before now reports to this
        // one, and the listener stays set after a result.
        this.callback = callback;
        reportResult("start", 0);
        if (apiClient != null && apiClient.isConnected()) {
            requestIfConnected();
        } else {
            connectClient();
        }
    }

    private void notifyNoLocation() {
        reportResult("end", 0);
        if (callback != null) {
            callback.onLocationFound(null);
        }
    }

    private void notifyLocation(Location location) {
        reportResult("end", 1);
        if (callback != null) {
            callback.onLocationFound(location);
        }
    }

    private void reportResult(String actionType, int type) {
        // type is the result: 0 is no location, 1 is got it.
        Analytics.getInstance().logEvent("location_gms_result",
                "actiontype", actionType, "type", type,
                "installgms", gmsInstalled ? 1 : 0);
    }

}
