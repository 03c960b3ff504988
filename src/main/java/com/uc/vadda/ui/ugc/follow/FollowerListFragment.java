/*
 * Lists the user's followers by overriding loadData. It checks handleStateChange, marks a request
 * as running, posts tracking, builds a paged request of 20 items and runs it ahead of other queued
 * work. The result callback updates follows, the adapter and nextPage, then hands off to
 * onDataLoaded or onLoadFailed.
 */
package com.uc.vadda.ui.ugc.follow;

import android.view.View;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.api.request.PagedListRequest;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.network.RequestTask;

import java.util.List;

public class FollowerListFragment extends BaseFollowListFragment {
    @Override
    protected void bindEmptyView(View emptyView) {
        ((TextView) emptyView.findViewById(R.id.tv_message)).setText(R.string.ugc_me_follower_empty);
    }

    @Override
    public int getTitleRes() {
        return R.string.ugc_me_follower;
    }

    @Override
    public String getScene() {
        return PageRoutes.PageName.me_follower_list.toString();
    }

    @Override
    protected void loadData(final int mode, final String way) {

        // Stops here when load-more has no page left.
        if (!handleStateChange(mode)) {
            return;
        }
        requesting = true;

        //统计上报
        handler.post(new Runnable() {
            @Override
            public void run() {
               trackRequest(mode, way);
            }
        });

        request = PagedListRequest.create(mode, nextPage,
                20, new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                requesting = false;
                if (!destroyed) {
                    if (result != null) {
                        try {
                            // The mode to apply is read back from the result's cacheHours field
                            // rather than taken from the captured mode. nextPage comes from
                            // result.next, where 0 ends load-more.
                            int requestMode = result.cacheHours;
                            List list = (List) result.data;
                            nextPage = result.next;
                            // Normal and refresh results replace the whole list. Any other mode
                            // appends the new rows to both follows and the adapter.
                            if (requestMode == REQUEST_NORMAL || requestMode == REQUEST_REFRESH) {
                                follows.clear();
                                if (list != null) {
                                    follows.addAll(list);
                                }
                                adapter.replaceAll(follows);
                            } else {
                                if (list != null) {
                                    follows.addAll(list);
                                    adapter.appendItems(list);
                                }
                            }
                            int loadingCount = list != null ? list.size() : 0;
                            onDataLoaded(requestMode, loadingCount);
                        } catch (Exception e) {
                            // If reading the result throws, the load ends as an empty success with
                            // the captured mode.
                            onDataLoaded(mode, 0);
                        }
                    } else {
                        onLoadFailed(mode);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                requesting = false;
                if (!destroyed) {
                    onLoadFailed(mode);
                }
            }
        });

        // Queued at the front, so the request starts before the tracking runnable posted above.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (request != null) {
                    request.execute();
                }
            }
        });
    }
}
