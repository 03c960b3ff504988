package com.uc.vadda.core.ugc;

/**
 * Receives one result for the server probe and one for Google.
 */
public interface ConnectivityCallback {
    void onResult(NetworkType server, NetworkType google);
}
