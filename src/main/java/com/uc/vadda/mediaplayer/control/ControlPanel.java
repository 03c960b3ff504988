/*
 * Acts as the one front the player talks to. Every state call goes to the current
 * DefaultControlView and does nothing while there is none, so calls made before the first
 * setScreenType or after release do nothing. The player, title and subtitle are kept here as well
 * as in the view, so a different view brought in by a screen-type change can be filled in at once.
 * Loading, buffering, errors and playing all go through the view's showState, which drives one
 * spinner and one message line.
 */
package com.uc.vadda.mediaplayer.control;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.uc.vadda.R;

/**
 * The player's controls: keeps the control view that suits the screen type (from
 * ControlViewFactory) inside the player and moves it through the playback states that
 * MediaPlayerCore reports.
 */
public class ControlPanel {
    private final Context context;
    private final ControlViewFactory factory;
    private MediaControl player;
    /**
     * Null until setScreenType yields a DefaultControlView, and null again after release.
     */
    private DefaultControlView view;
    private String title;
    private String subTitle;

    public ControlPanel(Context context) {
        this.context = context;
        this.factory = new ControlViewFactory(context);
    }

    public void setPlayer(MediaControl player) {
        this.player = player;
        if (view != null) {
            view.setPlayer(player);
        }
    }

    /**
     * A new view starts blank, so it is handed the stored player, title and subtitle. When the
     * factory returns the same view, null, or a view of another kind, the current one stays.
     * Either way the screen type goes to whichever view is kept; for example, switching to type 3
     * marks it full screen.
     */
    public void setScreenType(int screenType, ViewGroup container) {
        ControlView next = factory.switchView(screenType, container);
        if (next instanceof DefaultControlView && next != view) {
            view = (DefaultControlView) next;
            view.setPlayer(player);
            view.setTitle(title);
            view.setSubTitle(subTitle);
        }
        if (view != null) {
            view.setScreenType(screenType);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (view != null) {
            view.setTitle(title);
        }
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        if (view != null) {
            view.setSubTitle(subTitle);
        }
    }

    public void setInitState() {
        if (view != null) {
            view.resetState();
        }
    }

    public void setPrepareState() {
        showLoading();
    }

    public void showLoading() {
        if (view != null) {
            view.showState(true, null);
        }
    }

    public void hideLoading() {
        if (view != null) {
            view.showState(false, null);
        }
    }

    public void showBuffering() {
        showLoading();
    }

    public void showBufferingStart() {
        showLoading();
    }

    public void hideBuffering() {
        hideLoading();
    }

    public void setBufferPercent(int percent) {
        if (view != null) {
            view.setBufferPercent(percent);
        }
    }

    /**
     * The message replaces the spinner, and a tap on it reaches the player as a click on the
     * no-network id.
     */
    public void showNoNetwork() {
        if (view != null) {
            view.showState(false, context.getString(R.string.g_network_error));
        }
    }

    public void showPlayError() {
        if (view != null) {
            view.showState(false, context.getString(R.string.player_play_error));
        }
    }

    /**
     * Clears any spinner or error message before the button switches to its pause label.
     */
    public void showPlaying() {
        if (view != null) {
            view.showState(false, null);
            view.onPlay();
        }
    }

    public void showPaused() {
        if (view != null) {
            view.onPause();
        }
    }

    public void showControls() {
        if (view != null) {
            view.showControls();
        }
    }

    public void hideControls() {
        if (view != null) {
            view.hideControls();
        }
    }

    public boolean isShowing() {
        return view != null && view.isShowing();
    }

    public boolean isLocked() {
        return view != null && view.isLocked();
    }

    public void onConfigurationChanged(Configuration config) {
        if (view != null) {
            view.onConfigurationChanged(config);
        }
    }

    /**
     * The view only drops its player reference. With the field cleared here, later calls do
     * nothing until setScreenType brings in a view, which is given the player still held here.
     */
    public void release() {
        if (view != null) {
            view.onDestroy();
            view = null;
        }
    }
}
