/*
 * Logs one search_show analytics event listing the search ids of visible result rows that have not
 * yet been flagged as shown. It walks only the RecyclerView's attached children, flags each
 * unreported SearchShowable as shown and joins the non-empty ids with commas.
 */
package com.uc.vadda.ui.ugc.search;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.uc.vadda.common.Analytics;

public class SearchExposureReporter {
  public static void reportExposure(RecyclerView recyclerView, String scene) {
    if (recyclerView != null && recyclerView.getChildCount() > 0) {
      StringBuilder ids = new StringBuilder();
      int total = recyclerView.getChildCount();
      boolean isFirst = true;
      boolean isExist = false;
      for (int i = 0; i < total; i++) {
        View child = recyclerView.getChildAt(i);
        // Children that are not SearchShowable are skipped; rows already flagged are never
        // reported twice.
        if (child != null && child instanceof SearchShowable) {
          SearchShowable searchShowable = (SearchShowable) child;
          if (searchShowable.hasShown()) {
            continue;
          }
          // The flag is set before the id check, so a row with an empty id is also marked shown
          // and is never revisited. Example: unshown rows "a", "" and "d" plus one already-shown
          // row give "a,d", and all three unshown rows end up flagged.
          searchShowable.setShowFlag(true);
          String id = searchShowable.getSearchId();
          if (!TextUtils.isEmpty(id)) {
            if (isFirst) {
              ids.append(id);
              isFirst = false;
              isExist = true;
            } else {
              ids.append(",").append(id);
              isExist = true;
            }
          }
        }
      }

      // isExist becomes true only once an id is appended, so a pass that finds no new non-empty id
      // logs nothing.
      if (isExist) {
        Analytics.getInstance().logEvent("search_show",
            "scene", scene,
            "search_ids", ids.toString());
      }
    }
  }
}
