package com.uc.vadda.core.ugc;

/**
 * Told by ConnectivityReceiver when the network state changes, with the old and the new state.
 */
public interface ConnectivityCallback {
    void onConnectivityChanged(NetworkType previousState, NetworkType currentState);
}
