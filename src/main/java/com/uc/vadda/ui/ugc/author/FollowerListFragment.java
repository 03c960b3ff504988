/*
 * Follower tab of the author screen. It loads pages of followers for the inherited userId through
 * UgcListByIdRequest and feeds them into the inherited follows list and adapter. It registers on
 * the EventBus once its view exists and unregisters when the view goes. A follow or unfollow event
 * for this author reloads the list with mode 1 when rows are already shown, or mode 0 when the
 * list is empty.
 */
package com.uc.vadda.ui.ugc.author;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.UgcListByIdRequest;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollowerListFragment extends AbstractAuthorListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public String getSourceType() {
		return PageRoutes.PageName.author_follower_list.toString();
	}

	@Override
	public String getTabName() {
		return "author_follower";
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the EventBus subscription made in onViewCreated, after the base class's
		// onDestroyView() has run.
		EventBus.getDefault().unregister(this);
	}

	public static FollowerListFragment newInstance(String refer) {
		FollowerListFragment fragment = new FollowerListFragment();
		Bundle bd = new Bundle();
		bd.putString("refer", refer);
		fragment.setArguments(bd);
		return fragment;
	}

	@Override
	protected void requestData(final int mode, final String action) {
		// With no author id, the load is reported as finished at once and no request is made.
		if(TextUtils.isEmpty(userId)) {
			onLoadSuccess(mode);
			return;
		}
		// handleLoadState decides whether this mode may start now, and a false result drops the
		// call.
		if(handleLoadState(mode) == false) {
			return;
		}
		loading = true;
		// reportRequest is posted rather than called, so it runs later on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				reportRequest(mode, action);
			}
		});
		// Asks for 20 followers starting at nextPage, and each parsed result moves nextPage to
		// result.next.
		request = UgcListByIdRequest.create(mode, userId, nextPage, 20,
			new RequestTask.ResultListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(RequestTask.ParsedResult result) {
					loading = false;
					// loading is cleared before this check so that a reply arriving after destroy
					// does not leave it set.
					if(destroyed) {
						return;
					}
					if (result != null) {
						try {
							int loadType = result.cacheHours;
							List<UGCFollow> list = (List<UGCFollow>) result.data;
							nextPage = result.next;
							// A cacheHours of 0 or 1 replaces the whole list, and any other value
							// appends this page. That value, not mode, is what onLoadSuccess
							// receives.
							if (loadType == 0 || loadType == 1) {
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
							onLoadSuccess(loadType);
						} catch (Exception e) {
							// If the cast or the list update throws, the load is still reported as
							// finished under the requested mode.
							onLoadSuccess(mode);
						}
					} else {
						onLoadFailed(mode);
					}
				}
				@Override
				public void onError(Exception error) {
					loading = false;
					if(destroyed) {
						return;
					}
					onLoadFailed(mode);
				}
			});
		// Placed ahead of queued messages, so the request starts before the reportRequest runnable
		// posted above runs.
		handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				if (request != null) {
					request.execute();
				}
			}
		});
	}

	@Override
	protected void setEmptyMessage(TextView emptyView) {
		emptyView.setText(R.string.ugc_author_follower_empty);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUGCFollowEventMainThread(UGCFollowEvent event) {
		if (event != null && event.mUesrId != null && event.mUesrId.equals(this.userId)) {
			String action = event.isFollowing() ? "following": "unfollow";
			if(follows != null && follows.isEmpty() == false) {
				requestData(1, action);
			} else {
				requestData(0, action);
			}
		}
	}
}
