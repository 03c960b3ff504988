package com.uc.vadda.ui.ugc.search;

/**
 * What SearchPresenter2 asks of the search screen: select a tab by index, search the current
 * tab again, hide the keyboard, and release the screen at teardown.
 */
public interface SearchStateView {
    void searchAgain();

    void hideKeyboard();

    void release();

    void selectTab(int tabIndex);
}
