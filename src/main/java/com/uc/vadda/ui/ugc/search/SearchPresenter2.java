package com.uc.vadda.ui.ugc.search;

import android.os.Bundle;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;

public class SearchPresenter2 extends LifecycleComponent {
  private SearchStateView searchView;

  public SearchPresenter2(SearchStateView searchView) {
    this.searchView = searchView;
  }

  /**
   * Reads tab_index, defaulting to 0, and hands it to selectTab on the view. Null arguments leave
   * the tab unchanged.
   */
  public void restoreTabState(Bundle arguments) {
    if (arguments != null) {
      int index = arguments.getInt("tab_index", 0);
      searchView.selectTab(index);
    }
  }

  @Override
  public void onInit(Bundle savedInstanceState) {

  }

  @Override
  public void onStarted() {
    ActivityPresentTracker.getInstance().addPresent("SearchPresenter");
  }

  @Override
  public void onStopped() {
    ActivityPresentTracker.getInstance().removePresent("SearchPresenter");

    searchView.hideKeyboard();
  }

  @Override
  public void onDestroyed() {
    // release runs before the view is dropped. After this, refreshSearch does nothing.
    searchView.release();
    searchView = null;
  }

  public void refreshSearch() {
    if (searchView != null) {
      searchView.searchAgain();
    }
  }
}
