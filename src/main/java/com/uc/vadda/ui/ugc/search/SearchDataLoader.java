/*
 * Contract for starting a search load by request type, keyword and page, and for cancelling it.
 */
package com.uc.vadda.ui.ugc.search;

public interface SearchDataLoader {
    void load(int requestType, String keyword, int page);

    void cancel();
}
