/*
 * Presenter for the emoji panel. Between start and stop it marks itself present in
 * ActivityPresentTracker; otherwise it forwards panel calls to the EmojiPanel it was built with.
 * loadEmojis copies the chosen table's keys, in table order, into a new list before handing them
 * to the panel.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.emoji;

import android.os.Bundle;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;

import java.util.ArrayList;
import java.util.List;

public class EmojiPanelPresenter extends LifecycleComponent {
    private EmojiPanel view;

    public EmojiPanelPresenter(EmojiPanel widget) {
        view = widget;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
    }

    @Override
    protected void onStarted() {
        ActivityPresentTracker.getInstance().addPresent("EmojiPresenter");
    }

    @Override
    protected void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("EmojiPresenter");
    }

    @Override
    protected void onDestroyed() {

    }

    public void loadDefault() {
        loadEmojis(0);
    }

    public void loadEmojis(int type) {
        // Type 0 picks the unicode table and 1 the IPL table. The copy keeps the panel off
        // EmojiTable's live key set.
        List<String> list = new ArrayList<>(EmojiTable.getEmojiKeys(type));
        view.onChanged(list);
    }

    public void showPanel() {
        view.updateGridHeight();
    }

    public void hidePanel() {
        view.hide();
    }

    public void selectTab(int type) {
        view.setState(type);
    }

    public int getSelectedTab() {
        return view.getState();
    }
}
