/*
 * Shows the users an author follows, filling the base list from paged IdPagedListRequest results.
 * requestData runs these steps in order: handleLoadState, mark loading, queue the analytics
 * report, build the request, then post its execution to the front of the handler queue. The
 * listener replaces or appends rows and reports back through onLoadSuccess or onLoadFailed, which
 * settle the status view and the footer.
 */
package com.uc.vadda.ui.ugc.author;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.IdPagedListRequest;

import java.util.List;

/**
 * 作者的关注列表
 */
public class AuthorFollowingFragment extends AbstractAuthorListFragment {

    public static AuthorFollowingFragment newInstance(String refer) {
        // The fragment is created empty and gets its data through arguments.
        AuthorFollowingFragment fragment = new AuthorFollowingFragment();
        Bundle bundle = new Bundle();
        // Stored under the key that onViewCreated reads refer from.
        bundle.putString("refer", refer);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void requestData(final int requestType, final String from) {
        // Without an author id no request is made. onLoadSuccess then shows the empty view if the
        // adapter holds no rows.
        if (TextUtils.isEmpty(userId)) {
            onLoadSuccess(requestType);
        } else {
            if (handleLoadState(requestType)) {
                loading = true;
                // post adds the report at the back of the handler queue, while execute below goes
                // to the front, so the request starts before the report runs.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        reportRequest(requestType, from);
                    }
                });

                // request is the inherited field. The call receives the state, the author id and
                // the current page cursor.
                request = IdPagedListRequest.create(requestType, userId, nextPage, new RequestTask.ResultListener() {

                    @Override
                    public void onSuccess(RequestTask.ParsedResult parsedResult) {
                        // Cleared before the destroyed check, so the flag is reset even when the
                        // view is gone.
                        loading = false;
                        if (!destroyed) {
                            if (parsedResult != null) {
                                try {
                                    // The result's cacheHours is used as the load state: 0 or 1
                                    // replaces every row, and any other value appends. For
                                    // example, a result with cacheHours 3, 20 users and next 4
                                    // appends 20 rows and sets nextPage to 4.
                                    int cacheType = parsedResult.cacheHours;
                                    List<UGCFollow> data = (List<UGCFollow>) parsedResult.data;
                                    nextPage = parsedResult.next;
                                    if (cacheType == 0 || cacheType == 1) {
                                        follows.clear();
                                        if (data != null) {
                                            follows.addAll(data);
                                        }
                                        adapter.replaceAll(follows);
                                    } else {
                                        if (data != null) {
                                            follows.addAll(data);
                                            adapter.appendItems(data);
                                        }
                                    }
                                    // Passes the state taken from the result rather than the
                                    // requested one.
                                    onLoadSuccess(cacheType);
                                } catch (Exception e) {
                                    // Any exception in the block above, such as a failed cast of
                                    // data, still settles the UI as a success for the requested
                                    // state.
                                    onLoadSuccess(requestType);
                                }
                            } else {
                                // A null result counts as a failure, so an empty list shows the
                                // error view.
                                onLoadFailed(requestType);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        loading = false;
                        if (!destroyed) {
                            onLoadFailed(requestType);
                        }
                    }
                });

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
    }

    @Override
    protected void setEmptyMessage(TextView emptyView) {
        emptyView.setText(R.string.ugc_author_following_empty);
    }

    @Override
    public String getSourceType() {
        // Used as the analytics refer, as the adapter's source type and as the navigation source
        // when a profile is opened.
        return PageRoutes.PageName.author_following_list.toString();
    }

    @Override
    public String getTabName() {
        return "author_following";
    }
}
