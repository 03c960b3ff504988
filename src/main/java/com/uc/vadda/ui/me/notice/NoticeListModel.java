/*
 * Holds the paged notice list for the notice screen. loadNotices posts a fetch for the logged-in
 * user and parses the reply with NoticeNotifier.parseNotices in list mode. It then appends to, or
 * replaces, one shared list and publishes that list through LiveData. A loading flag lets only one
 * request run at a time, and the listener is told when a load starts and finishes so the view can
 * switch its indicators. The accessors read the same list, so getLastSeq gives the cursor for the
 * next page.
 */
package com.uc.vadda.ui.me.notice;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import com.uc.vadda.entity.Msg;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知数据加载类，用于加载和保存信息列表，并在数据更新时触发相关响应
 * 
 */
public class NoticeListModel {
	
	/**
	 * Publishes the same list object held in messages after each successful load, so observers see
	 * all pages loaded so far.
	 */
	private MutableLiveData<List<Msg>> liveData;
	private List<Msg> messages = new ArrayList<>();
	/**
	 * Set when a request is sent and cleared in both response paths; while it is set, further
	 * loadNotices calls return at once.
	 */
	private boolean loading;

	private NoticeLoadListener callback;

	/**
	 * 构造函数
	 */
	public NoticeListModel(NoticeLoadListener callback) {
		liveData = new MutableLiveData<List<Msg>>();
		this.callback = callback;
	}

	/**
	 * 注册一个订阅者
	 * @param owner
	 * @param observer
	 */
	public void observe(LifecycleOwner owner, Observer<List<Msg>> observer) {
		liveData.observe(owner, observer);
	}
	
	/**
	 * 返回消息列表长度
	 * @return
	 */
	public int size() {
		return messages == null ? 0 : messages.size();
	}
	
	/**
	 * 返回最后一条消息的Seq
	 * @return
	 */
	public String getLastSeq() {
		// Gives an empty string when nothing is loaded, the same seq that a first load or refresh
		// sends.
		return messages == null || messages.isEmpty() ? "" : messages.get(messages.size() - 1).getSeq();
	}

	/**
	 * 返回消息列表中对应下标的消息
	 * @param index 下标
	 * @return
	 */
	public Msg getMsg(int index) {
		return messages == null || index >= messages.size() || index < 0 ? null : messages.get(index);
	}

	/**
	 * 加载消息
	 * @param type 0：首次加载；1：刷新，清空已有消息；2：加载下一页
	 * @param direction 0：加载最新的；1：加载下一页
	 * @param seq 用于分页加载的seq
	 */
	public void loadNotices(final int type, String direction, String seq) {
		User user = LoginManager.getCurrentUser();
		// With no user or a load already running, it returns without calling the listener, so
		// onLoadStart and onLoadFinish stay paired.
		if (user == null || loading) {
			return;
		}
		loading = true;

		if (callback != null) {
			callback.onLoadStart(type);
		}

		String uid = user.getUid();
		RequestParams params = RequestParams.createDefault();
		params.addUrlParam("oid", uid);
		params.addUrlParam("version", "1");
		params.addUrlParam("seq", seq);
		params.addUrlParam("direction", direction);
		HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.msgFeedFetchPath), params,
				HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER, new HttpManager.ResponseHandler() {
					@Override
					public boolean onData(String data) {
						// List mode drops the reminder-only types and keeps type 9 broadcast
						// messages; null means the reply failed to parse or had no status "1" data
						// array.
						List<Msg> msgs = NoticeNotifier.parseNotices(data, true);
						if (msgs != null) {
							// Only a refresh replaces the list; a first load or next-page load
							// (type 0 or 2) appends.
							if (type == 1) {
								//刷新
								messages.clear();
							}
							messages.addAll(msgs);
							liveData.setValue(messages);
						}
						// Cleared, and the listener told, even when parsing failed, so the view
						// always leaves its loading state.
						loading = false;
						if (callback != null) {
							callback.onLoadFinish(type);
						}
						return false;
					}

					@Override
					public void onError(HttpException e) {
						loading = false;
						if (callback != null) {
							callback.onLoadFinish(type);
						}
					}
				});
	}
}
