/*
 * Interface with load by request type, keyword and page, plus cancel; same shape as
 * SearchDataLoader.
 */
package com.uc.vadda.ui.ugc.search;

public interface TopicsLoader {
    void load(int requestType, String keyword, int page);

    void cancel();
}
