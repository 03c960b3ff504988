/*
 * Its methods carry only ids and flags; the presenter side decides what each tap or impression
 * does.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance;

/**
 * Calls from the campaign page's views (header, rules text, rank tabs) to its presenter.
 */
public interface PropagandaView {
    void loadTab(String tabId);

    void loadMore(String tabId);

    void onRulesCollapsed(boolean collapsed);

    void onSearchClick();

    void onMyTopicsClick();

    void onBestTopicClick();

    void onBestTopicShown();

    void onTabShown(String tabId);

    void onTabClick(String tabId);
}
