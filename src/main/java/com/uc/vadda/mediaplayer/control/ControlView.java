/*
 * Contract for a player control overlay: it supplies a View to place in a container, is bound to a
 * MediaControl and receives title, screen type, lifecycle, play and pause, lock and full-screen
 * calls. ControlViewFactory creates the implementations.
 */
package com.uc.vadda.mediaplayer.control;

import android.content.res.Configuration;
import android.view.View;

public interface ControlView {

    void setScreenType(int screenType);

    void onConfigurationChanged(Configuration config);

    void setPlayer(MediaControl mediaControl);

    void setTitle(String title);

    void show();

    void setSubTitle(String subTitle);

    void hide();

    View getView();


    void onStart();

    void onStop();

    void onPlay();

    void onPause();

    void lock();

    void unlock();

    void showControls();

    void hideControls();

    void onResume();

    void onDestroy();

    void enterFullScreen();

    void exitFullScreen();

    void resetState();

    boolean isLocked();

    boolean isFullScreen();


}
