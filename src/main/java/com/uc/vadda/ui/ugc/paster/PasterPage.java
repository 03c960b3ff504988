package com.uc.vadda.ui.ugc.paster;

import android.os.Bundle;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.core.ugc.ConnectivityCallback;
import com.uc.vadda.core.ugc.ConnectivityReceiver;
import com.uc.vadda.core.ugc.NetworkType;

/**
 * Loads the sticker list for one type and restarts loading when the network comes back.
 */
public class PasterPage extends LifecycleComponent implements ConnectivityCallback {

    private PasterListLoader presenter;
    private PasterPanel pasterCallback;

    PasterPage(int presenterType, PasterPanel callback) {
        presenter = createPresenter(presenterType);
        this.pasterCallback = callback;
    }

    @Override
    protected void onInit(Bundle fromSavedState) {
        // The panel is attached as the observer before loading starts. The connectivity listener
        // is removed again in onDestroyed.
        presenter.observe(this, pasterCallback);
        startLoading();
        ConnectivityReceiver.getInstance().addListener(this);
    }

    @Override
    protected void onStarted() {
        presenter.publish();
    }

    @Override
    protected void onStopped() {

    }

    @Override
    protected void onDestroyed() {
        ConnectivityReceiver.getInstance().removeListener(this);
    }

    private PasterListLoader createPresenter(int presenterType) {
        PasterListLoader mLoader;
        // Type 0 uses the 2D loader; any other value is passed to PasterListLoader2.
        if (presenterType == 0) {
            mLoader = new Paster2DLoader();
        } else {
            mLoader = new PasterListLoader2(presenterType);
        }
        return mLoader;
    }

    public void startLoading() {
        presenter.start();
    }

    public void refreshList() {
        presenter.refresh();
    }

    @Override
    public void onConnectivityChanged(NetworkType oldType, NetworkType newType) {
        // Restarts only when leaving the unavailable state, whatever the new type is.
        if (oldType == NetworkType.NetworkUnavailable) {
            presenter.start();
        }
    }
}
