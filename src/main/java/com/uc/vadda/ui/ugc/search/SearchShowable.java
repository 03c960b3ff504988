package com.uc.vadda.ui.ugc.search;

/**
 * Exposes a show flag and a search id to callers.
 */
public interface SearchShowable {
    boolean isShown();

    void setShowFlag(boolean show);

    String getSearchId();
}
