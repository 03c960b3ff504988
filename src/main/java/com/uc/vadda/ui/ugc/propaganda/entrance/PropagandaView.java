package com.uc.vadda.ui.ugc.propaganda.entrance;

/**
 * Calls from the campaign page's views (header, rules text, rank tabs) to its presenter.
 */
public interface PropagandaView {
    void showTopic(String tabId);

    void showMessage(String tabId);

    void setLoading(boolean tag);

    void onLoadMore();

    void showEmpty();

    void hideContent();

    void onRetry();

    void showError(String msg);

    void showTitle(String msg);
}
