/*
 * Declares two no-argument callbacks, onPageHidden and onPageShown, for implementers to provide.
 */
package com.ucweb.vmate.feed;

public interface FeedActions {
    void onPageHidden();

    void onPageShown();
}
