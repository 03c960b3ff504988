/*
 * Drives the notice list screen. It owns a NoticeListModel, feeds its LiveData to the view, and
 * reacts to the view's refresh, scroll and click callbacks. Loads are identified by type (0 first
 * load, 1 pull to refresh, 2 next page), and the start and finish callbacks switch the matching
 * indicator on and off. A row click opens a screen chosen by the message kind: a user notice by
 * its mtype, a broadcast message by its action type.
 */
package com.uc.vadda.ui.me.notice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.base.push.TrumpetPushHelper;
import com.uc.base.route.Router;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.Msg;
import com.uc.vadda.entity.TrumpetMsg;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.util.NetworkUtils;

/**
 * 通知列表界面的Presenter
 * 
 */
public class NoticePresenter extends LifecycleComponent implements NoticeView.ViewCallback, NoticeLoadListener {

	private NoticeView noticeView;
	private NoticeListModel listModel;
	private Context context;

	/**
	 * Last visible row as reported by onScrolled; compared with the list size to tell when the
	 * footer row is visible.
	 */
	private int lastVisiblePosition;

	public NoticePresenter(Context context, NoticeView noticeView) {
		this.context = context;
		listModel = new NoticeListModel(this);
		this.noticeView = noticeView;
		this.noticeView.setViewCallback(this);
		// The presenter itself is the lifecycle owner, so list updates to the view follow this
		// component's lifecycle state.
		listModel.observe(this, this.noticeView);
	}

	@Override
	protected void onInit(Bundle intentExtras) {
		// 加载通知数据
		listModel.loadNotices(0, "0", "");
	}

	@Override
	protected void onStarted() {
	}

	@Override
	protected void onStopped() {
	}

	@Override
	protected void onDestroyed() {
	}

	@Override
	public void onLoadStart(int type) {
		// The empty state is hidden on every start; type 1 has no indicator here.
		noticeView.hideEmpty();
		if (type == 0) {
			noticeView.showProgress();
		} else if (type == 2) {
			noticeView.showLoading();
		}
	}

	@Override
	public void onLoadFinish(int type) {
		if (type == 1) {
			noticeView.stopRefresh();
		} else if (type == 2) {
			noticeView.hideLoading();
			// A next-page load that leaves the list empty also removes the footer.
			if (listModel.size() == 0) {
				noticeView.removeFooter();
			}
		} else {
			noticeView.hideProgress();
		}

		// After any load type, an empty list shows the empty state.
		if (listModel.size() <= 0) {
			noticeView.showEmpty();
		}
	}

	@Override
	public void onItemClicked(int position) {
		Msg msg = listModel.getMsg(position);

		if (msg != null) {
			// 处理消息点击
			if (msg instanceof UserMsg) {
				UserMsg userMsg = (UserMsg) msg;
				// 喜欢等：打开视频详情
				if (userMsg.getMtype() == 2 
						|| userMsg.getMtype() == 7
						|| userMsg.getMtype() == 11) {
					if (userMsg.getItem() != null) {
						NavigationUtils.openVideoDetailByRefer(userMsg.getItem(),
								PageRoutes.PageName.notice_feed.toString());
					}
				} else if (userMsg.getMtype() == 5) {// 关注
					if (userMsg.getListUser() != null) {
						// One follower opens that user's profile; several open the user list for
						// the notice.
						if (userMsg.getListUser().size() == 1) {
							NavigationUtils.openUserInfo(context, userMsg.getListUser().get(0).getUid(),
									PageRoutes.PageName.notice_feed.toString());
						} else {
							NavigationUtils.openNoticeUserList(context, userMsg);
						}
					}
				} else if (userMsg.getMtype() == 3
						|| userMsg.getMtype() == 4) { // 评论/回复
					// The first user's cid is passed along with the video.
					if (userMsg.getItem() != null && userMsg.getListUser() != null && !userMsg.getListUser().isEmpty()) {
						// 打开视频详情页并展示评论列表
						NavigationUtils.openVideoDetailForComment(userMsg.getItem(),
								userMsg.getListUser().get(0).getCid(), PageRoutes.PageName.notice_feed.toString());
					}
				} else if (userMsg.getMtype() == 6) { // 排行榜
					if (userMsg.getContent() != null) {
						// 打开排行榜Activity
						if (userMsg.getContent().getSubtype() == 1) {
							NavigationUtils.openRank(context, 0, PageRoutes.PageName.notice_feed.toString());
						} else {
							NavigationUtils.openRank(context, 1, PageRoutes.PageName.notice_feed.toString());
						}
					}
				}
			} else if (msg instanceof TrumpetMsg) {
				TrumpetMsg trumpetMsg = (TrumpetMsg) msg;
				String type = trumpetMsg.getType();
				String key = trumpetMsg.getKey();

				// An empty key does nothing. Known action types open a web page, a video or a
				// topic; any other type goes to the router with the key.
				if (!TextUtils.isEmpty(key)) {
					if (TrumpetPushHelper.ActionType.url.name().equals(type)) {
						// Web Url
						NavigationUtils.openWebView(context, key, "", "", true, PageRoutes.PageName.notice.toString());
					} else if (TrumpetPushHelper.ActionType.video_detail.name().equals(type)) {
						// 视频详情
						NavigationUtils.openVideoDetailById(key, PageRoutes.PageName.notice.toString());
					} else if (TrumpetPushHelper.ActionType.topic_detail.name().equals(type)) {
						// 话题详情
						NavigationUtils.openTopicById(context, key, PageRoutes.PageName.notice.toString());
					} else {
						// 默认走内部路由
						Router.route(context, type, key, PageRoutes.PageName.notice.toString());
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(int newState) {
		// 如果可见的item为最后一条，当列表停止滚动，加载下一页
		if (lastVisiblePosition == listModel.size() && newState == 0 && NetworkUtils.isNetworkAvailable()) {
			listModel.loadNotices(2, "1", listModel.getLastSeq());
		}
	}

	@Override
	public void onScrolled(int lastVisibleItemPosition) {
		// Remembers the position of the last visible row (the footer counts as a row).
		lastVisiblePosition = lastVisibleItemPosition;
	}

	@Override
	public void onRefresh() {
		// Refresh asks for the newest page from an empty seq and, as type 1, replaces the list.
		listModel.loadNotices(1, "0", "");
	}
}
