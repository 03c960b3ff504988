/*
 * Supplies the current search keyword, which SearchAllPresenter reads on every requestPage call.
 */
package com.uc.vadda.ui.ugc.search;

public interface SearchKeywordProvider {
    String getKeyword();
}
