/*
 * Interface with load by request type, keyword and page, plus cancel; matches SearchDataLoader.
 */
package com.uc.vadda.ui.ugc.search;

public interface UserLoader {
    void load(int requestType, String keyword, int page);

    void cancel();
}
