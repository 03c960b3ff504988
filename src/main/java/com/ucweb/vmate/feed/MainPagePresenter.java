/*
 * Passes the main page's lifecycle, scroll and click events on to MainPageLayout. onStarted
 * resumes the layout, shows the record button as if scrolling up, logs the tab and registers its
 * presence. onStopped pauses the layout and unregisters. As a ScrollDirectionListener, it receives
 * direction changes from the feed and animates the record button. Clicks go to the listener set
 * through setClickListener, if there is one.
 */
package com.ucweb.vmate.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.ui.ugc.topic.AbstractTopicFragment;

public class MainPagePresenter extends LifecycleComponent implements View.OnClickListener, AbstractTopicFragment.ScrollDirectionListener {


    private MainPageLayout layout = null;
    private Context context = null;
    private View.OnClickListener clickListener;


    protected MainPagePresenter(MainPageLayout layout, Context context) {
        this.layout = layout;
        this.context = context;
    }

    @Override
    public void onInit(Bundle executionParams) {
    }

    @Override
    public void onStarted() {
        layout.resumeAll();
        // Resets the record button to its scroll-up state each time the page starts.
        onScrollDirectionChanged(true);
        Analytics.getInstance().logEvent("main_tab", "tab_name", "ugc_video");
        ActivityPresentTracker.getInstance().addPresent("MainPagePresenter");
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void onStopped() {
        layout.pauseAll();
        ActivityPresentTracker.getInstance().removePresent("MainPagePresenter");
    }



    @Override
    public void onScrollDirectionChanged(boolean scrollUp) {
        layout.animateRecordButton(scrollUp);
    }

    @Override
    public void onClick(View v) {
        // Without a listener set, clicks are dropped.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public String getCurrentScene(){
        return layout.getCurrentScene();
    }

    public void setMenuDotVisible(boolean visible) {
        layout.setMenuDotVisible(visible);
    }

    public void setSceneState(int position, boolean scrolling) {
        layout.scrollToTab(position, scrolling);
    }

    public void dispatchTabEvent(boolean visible, int source) {
        layout.dispatchTabEvent(visible, source);
    }

    public void setScene(int position) {
        layout.selectPage(position);
    }
}
