/*
 * Tab contract: a title plus the reSearch, clearResults and release hooks that SearchAllPresenter
 * calls on its view.
 */
package com.uc.vadda.ui.ugc.search;

public interface SearchTab {
    String getTabTitle();

    void reSearch();

    void clearResults();

    void release();
}
