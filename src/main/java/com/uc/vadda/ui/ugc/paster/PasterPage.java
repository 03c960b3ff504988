/*
 * Drives loading of one sticker list. The constructor picks a loader by paster type. onInit passes
 * the loader this component and the panel, starts loading and subscribes to connectivity changes.
 * onStarted calls publish each time the component starts. onDestroyed unsubscribes again.
 */
package com.uc.vadda.ui.ugc.paster;

import android.os.Bundle;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.core.ugc.ConnectivityCallback;
import com.uc.vadda.core.ugc.ConnectivityReceiver;
import com.uc.vadda.core.ugc.NetworkType;

public class PasterPage extends LifecycleComponent implements ConnectivityCallback {

    private PasterListLoader loader;
    private PasterPanel panel;

    PasterPage(int pasterType, PasterPanel panel) {
        loader = createLoader(pasterType);
        this.panel = panel;
    }

    @Override
    protected void onInit(Bundle fromSavedState) {
        // observe runs before startLoading, so the panel is handed over before any load begins.
        loader.observe(this, panel);
        startLoading();
        ConnectivityReceiver.getInstance().addListener(this);
    }

    @Override
    protected void onStarted() {
        loader.publish();
    }

    @Override
    protected void onStopped() {

    }

    @Override
    protected void onDestroyed() {
        ConnectivityReceiver.getInstance().removeListener(this);
    }

    private PasterListLoader createLoader(int pasterType) {
        PasterListLoader loader;
        // Type 0 selects the 2D loader; every other value, negatives included, goes to
        // PasterListLoader2 with the type passed on.
        if (pasterType == 0) {
            loader = new Paster2DLoader();
        } else {
            loader = new PasterListLoader2(pasterType);
        }
        return loader;
    }

    public void startLoading() {
        loader.start();
    }

    public void refreshList() {
        loader.refresh();
    }

    @Override
    public void onConnectivityChanged(NetworkType oldType, NetworkType newType) {
        // Only leaving NetworkUnavailable restarts loading. Switching between two connected types,
        // or losing the network, does nothing.
        if (oldType == NetworkType.NetworkUnavailable) {
            loader.start();
        }
    }
}
