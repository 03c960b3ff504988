/*
 * Item contract: a shown flag that can be read and set, plus a search id.
 */
package com.uc.vadda.ui.ugc.search;

public interface SearchShowable {
    boolean hasShown();

    void setShowFlag(boolean show);

    String getSearchId();
}
