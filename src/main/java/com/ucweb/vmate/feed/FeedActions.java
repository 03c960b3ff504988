package com.ucweb.vmate.feed;

public interface FeedActions {
    void refresh();

    void release3();
}
