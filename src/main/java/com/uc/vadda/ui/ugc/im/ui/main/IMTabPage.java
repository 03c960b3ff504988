/*
 * Contract IMActivity uses for each page: the label for its tab, the view the pager shows, and the
 * presenter it drives.
 */
package com.uc.vadda.ui.ugc.im.ui.main;

import android.view.View;

import com.uc.base.lifecycle.LifecycleComponent;

/**
 * One page of IMActivity: its tab title, its view, and the presenter whose lifecycle the
 * activity drives.
 */
public interface IMTabPage {
    String getTitle();

    View getView();

    LifecycleComponent getPresenter();
}
