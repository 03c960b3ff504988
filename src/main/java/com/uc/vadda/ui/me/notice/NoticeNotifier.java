/*
 * Fetches pending notices for the logged-in user and posts them as system notifications.
 * requestNotice calls the notify endpoint without cache and passes the parsed reply to
 * showNotices. showNotices filters each message by its type and the user's per-type settings, may
 * load and round a cover image, then hands the message to showNotification. Notification ids come
 * from nextNoticeId, which cycles through a small range kept in AppConfig, so newer notices
 * replace older ones. parseNotices is static and also used by the list model; its flag selects
 * which message types are kept.
 */
package com.uc.vadda.ui.me.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.uc.base.push.TrumpetPushHelper;
import com.uc.base.util.ImageUtils;
import com.uc.vadda.R;
import com.uc.vadda.badge.BadgeCounter;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.Msg;
import com.uc.vadda.entity.TrumpetMsg;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.im.service.ImServiceWrapper;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知消息提醒类
 */
public class NoticeNotifier {
	
	// 单例模式
	private static NoticeNotifier sInstance = null;
	
	// 获取单例实例
	public static NoticeNotifier getInstance(Context context) {
		// Double-checked lazy creation; only the context passed on the first call is kept, and
		// later contexts are ignored.
		if (sInstance == null) {
			synchronized (NoticeNotifier.class) {
				if (sInstance == null) {
					sInstance = new NoticeNotifier(context);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Used to start the IM service, build intents, convert dp sizes and reach the notification
	 * manager.
	 */
	private Context context;
	
	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public NoticeNotifier(Context context) {
		this.context = context;
	}

	
	/**
	 * Does nothing without a logged-in user; source only reaches the notice_reach analytics event,
	 * and request errors are dropped.
	 */
	public void requestNotice(final String source) {
		if (LoginManager.getCurrentUser() != null) {
			String uid = LoginManager.getCurrentUser().getUid();
			RequestParams params = RequestParams.createDefault();
			params.addUrlParam("oid", uid);
			params.addUrlParam("version", "1");
			params.addUrlParam("seq", "");
			params.addUrlParam("direction", "0");
			HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.msgFeedNotifyPath), params,
					HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {

						@Override
						public boolean onData(String data) {
							Logger.logValue("requestNotice reponse: " + data);

							// Reminder mode never keeps type 9, so every entry is a UserMsg, which
							// the cast in showNotices relies on.
							List<Msg> msgs = parseNotices(data, false);
							if (msgs != null && !msgs.isEmpty()) {
								showNotices(msgs, source);
							}
							return false;
						}

						@Override
						public void onError(HttpException e) {
						}
					});
		}
	}

	/**
	 * 展示notice
	 * @param msgs
	 * @param source
	 */
	private void showNotices(List<Msg> msgs, String source) {
		for (int i = 0; i < msgs.size(); i++) {
			final UserMsg msg = (UserMsg) msgs.get(i);
			Analytics.getInstance().logEvent("notice_reach", "mtype", msg.getMtype(), "seq", msg.getSeq(), "source", source);
			Logger.logTagged("Notice", "requestNoticeCallback --- " + msg.getMtype());
			// Types 1 to 5 and 14 are shown unless their ntf_* setting is off (default on). Types
			// 6, 7, 11, 12 and 13 are always shown. Any other type is skipped without an ignore
			// event.
			if (msg.getMtype() == 2) {
				if (!AppConfig.getBoolean("ntf_like", true)) {// 喜欢
					Analytics.getInstance().logEvent("notice_ignore", "mtype", msg.getMtype(), "seq", msg.getSeq());
					continue;
				}
			} else if (msg.getMtype() == 5) {// 关注
				if (!AppConfig.getBoolean("ntf_follow", true)) {
					Analytics.getInstance().logEvent("notice_ignore", "mtype", msg.getMtype(), "seq", msg.getSeq());
					continue;
				}
			} else if (msg.getMtype() == 3) { // 评论
				if (!AppConfig.getBoolean("ntf_comment", true)) {
					Analytics.getInstance().logEvent("notice_ignore", "mtype", msg.getMtype(), "seq", msg.getSeq());
					continue;
				}
			} else if (msg.getMtype() == 4) { // 回复
				if (!AppConfig.getBoolean("ntf_reply", true)) {
					Analytics.getInstance().logEvent("notice_ignore", "mtype", msg.getMtype(), "seq", msg.getSeq());
					continue;
				}
			} else if (msg.getMtype() == 1) { // 发布
				if (!AppConfig.getBoolean("ntf_post", true)) {
					Analytics.getInstance().logEvent("notice_ignore", "mtype", msg.getMtype(), "seq", msg.getSeq());
					continue;
				}
			} else if (msg.getMtype() == 14) { // IM
				if (!AppConfig.getBoolean("ntf_message", true)) {
					Analytics.getInstance().logEvent("notice_ignore", "mtype", msg.getMtype(), "seq", msg.getSeq());
					continue;
				} else {
					//启动IM服务
					context.startService(new Intent(context, ImServiceWrapper.class));
				}
			} else if (msg.getMtype() == 6 
					|| msg.getMtype() == 7 
					|| msg.getMtype() == 11 
					|| msg.getMtype() == 12
					|| msg.getMtype() == 13){

			} else {
				continue;
			}
			
			List<User> users = msg.getListUser();
			// A notice with no users is skipped.
			if (users == null || users.isEmpty())  {
				continue;
			}
			final String title = msg.getContent().getTitle();
			final String desc = msg.getContent().getDesc();
			// With a cover URL the notification is posted from the image callback, so its id is
			// taken only when loading ends and the order can differ from the list. Without a
			// cover, or when the load fails, it is posted with no large icon.
			if (msg.getItem() != null && !TextUtils.isEmpty(msg.getItem().coverUrl)) {
				ImageUtils.loadBitmap(msg.getItem().coverUrl, new ImageUtils.BitmapCallback<Bitmap>() {
					@Override
					public void onResult(Bitmap output) {
						if (output != null) {
							// The cover becomes a 40dp square with 6dp rounded corners for the
							// large icon.
							float roundWidth = DensityUtil.dpToPx(context, 40.0F);
							float roundHeight = DensityUtil.dpToPx(context, 40.0F);
							float roundPx = DensityUtil.dpToPx(context, 6.0F);
							Bitmap roundedBitmap = ImageUtils.makeRoundedBitmap(output, roundWidth, roundHeight, roundPx, true);
							showNotification(msg, roundedBitmap, nextNoticeId(), title, desc);
						} else {
							showNotification(msg, null, nextNoticeId(), title, desc);
						}
					}
				});
			} else {
				showNotification(msg, null, nextNoticeId(), title, desc);
			}
		}
	}
	
	/**
	 * 返回notice的id
	 * @return
	 */
	public int nextNoticeId() {
		// Ids cycle within 1000 to 1000 + count - 1. With count 3: a stored 1000 gives 1001, 1001
		// gives 1002, and 1002 or higher wraps to 1000; a stored value below 1000 starts at 1000.
		// Reusing an id replaces the earlier notification, so at most count of these notices show
		// at once.
		int NOTICE_BASE_ID = 1000;

		int currentId = AppConfig.getInt("ntf_id");
		int count = AppConfig.getInt("ntf_count");
		// A stored count of -1 is treated as unset and replaced with 3.
		if (count == -1) {
			count = 3;//最多展示3个
			AppConfig.putInt("ntf_count", count);
		}

		int nextId = NOTICE_BASE_ID;
		if (currentId >= NOTICE_BASE_ID) {
			int overId = NOTICE_BASE_ID + count;
			if (currentId >= overId - 1) {
				nextId = NOTICE_BASE_ID;
			} else {
				nextId = currentId + 1;
			}
		}
		// Saved before returning so the next call continues the cycle.
		AppConfig.putInt("ntf_id", nextId);
		return nextId;
	}
	
	/**
	 * 弹出notification
	 * @param noticeMsg
	 * @param noticeBitmap
	 * @param noticeId
	 * @param title
	 * @param desc
	 */
	private void showNotification(UserMsg noticeMsg, Bitmap noticeBitmap, int noticeId, String title, String desc) {
		try {
			Bundle extras = new Bundle();
			extras.putSerializable("notice_msg", noticeMsg);
			
			// 跳转Intent
			Intent invokeIntent = new Intent(context, MainActivity.class);
			invokeIntent.setAction("com.uc.vadda.notice.action.INVOKE");
			invokeIntent.putExtras(extras);
			// The notice id is the request code, so each slot has its own pending intent;
			// FLAG_UPDATE_CURRENT puts in the new message extras when a slot is reused.
			PendingIntent activityIntent = PendingIntent.getActivity(context, noticeId, invokeIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// 删除通知Intent
			Intent deleteIntent = new Intent("com.uc.vadda.notice.action.DELETE");
			// Limits the delete broadcast to this app's own receivers.
			deleteIntent.setPackage(context.getPackageName());
			deleteIntent.putExtras(extras);
			PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, noticeId, deleteIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// 构造Notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis()).setTicker(context.getResources().getString(R.string.app_name)).setContentTitle(title)
					.setContentText(desc).setContentIntent(activityIntent).setDeleteIntent(deletePendingIntent).setAutoCancel(true);
			if (noticeBitmap != null) {
				builder.setLargeIcon(noticeBitmap);
			}
			builder.setPriority(Notification.PRIORITY_MAX);
			// -1 is Notification.DEFAULT_ALL: default sound, vibration and lights.
			builder.setDefaults(-1);
			Notification notification = builder.build();
			
			// 显示通知
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(noticeId, notification);
			// The badge and notice_show event follow only a successful notify; any exception skips
			// both and is only printed.
			BadgeCounter.increment();
			Analytics.getInstance().logEvent("notice_show", "mtype", noticeMsg.getMtype(), "seq", noticeMsg.getSeq());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析notice msg
	 * 
	 * @param jsonString
	 * @param isLoadNotice 是否是查看通知界面的notice
	 * @return
	 */
	public static List<Msg> parseNotices(String jsonString, boolean isLoadNotice) {
		// Returns null unless the body parses as JSON with status "1" and a data array; otherwise
		// returns a list that may be empty. With isLoadNotice true it keeps types 2 to 7, 11 and
		// 9; with false it keeps types 1 to 7 and 11 to 14. Types 8 and 10 and unknown types are
		// dropped.
		try {
			JSONObject root = new JSONObject(jsonString);
			if ("1".equals(root.optString("status"))) {
				JSONArray msgArray = root.optJSONArray("data");
				if (msgArray != null) {
					List<Msg> msgList = new ArrayList<Msg>();
					for (int i = 0; i < msgArray.length(); i++) {
						JSONObject msgObj = msgArray.optJSONObject(i);
						int mtype = msgObj.optInt("mtype");
						switch (mtype) {
						case 1:
						case 12:
						case 13:
						case 14: // IM消息
							// 这些类型只用于提醒，不在通知界面展示
							if (!isLoadNotice) {
								UserMsg msg = UserMsg.parseFromJson(msgObj);
								if (msg != null) {
									msgList.add(msg);
								}
							}
							break;
						case 2: // 视频喜欢
						case 3: // 视频评论
						case 4: // 评论回复
						case 5: // 粉丝关注
						case 6:
						case 7:
						case 11: {
							UserMsg msg = UserMsg.parseFromJson(msgObj);
							if (msg != null) {
								msgList.add(msg);
							}
						}
							break;
						case 9:
							if (isLoadNotice) {
								TrumpetMsg msg = TrumpetPushHelper.parseMsg(msgObj);
								if (msg != null) {
									msgList.add(msg);
								}
							}
							break;
						}
					}
					return msgList;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
