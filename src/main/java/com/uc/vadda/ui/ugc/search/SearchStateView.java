package com.uc.vadda.ui.ugc.search;

/**
 * Loading, empty and error states; showError takes a numeric code.
 */
public interface SearchStateView {
    void showLoading();

    void hideLoading();

    void showEmpty();

    void showError(int code);
}
