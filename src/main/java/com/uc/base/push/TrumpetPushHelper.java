/*
 * Fetches server push messages of mtype 9 and turns them into system notifications, with an
 * optional image and optional video details. requestTrumpet posts the last seen id, parseMsgList
 * keeps the matching entries, and showMsgList sorts each message by its show window: it drops it,
 * shows it now, or caches it. Cached messages are stored in shared preferences as one string of
 * JSON objects joined by "^", and restoreCachedMsgs replays them once they fall due.
 * showNotification builds the notification and picks a layout from the message style, and the
 * layout is chosen only after the image has loaded. The reflection helpers at the end read the
 * notification app-op, which feeds the analytics events.
 */
package com.uc.base.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.uc.base.util.ImageUtils;
import com.uc.vadda.R;
import com.uc.vadda.badge.BadgeCounter;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.Msg;
import com.uc.vadda.entity.TrumpetMsg;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.api.request.VideoDetailRequest;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.me.notice.NoticeNotifier;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrumpetPushHelper {

    /**
     * Shared-preferences key for the cache string; toJson writes the entries, cacheMsg appends
     * them and restoreCachedMsgs strips the ones it has handled.
     */
    private static final String KEY_PUSH_MESSAGE = "6BD851CB193116F6";

    /**
     * Appends the serialized message to the cache string without checking for an existing copy, so
     * caching the same message twice stores two entries. A null message, or one toJson cannot
     * serialize, leaves the cache unchanged.
     */
    public static void cacheMsg(TrumpetMsg msg) {

        if (msg != null) {
            JSONObject json = toJson(msg);
            if (json != null) {
                String oldMsg = SharedPrefsHelper.getString(KEY_PUSH_MESSAGE, "");
                String newMsg = oldMsg;
                // The first entry is stored with no leading "^". After that, every entry except
                // index 0 is preceded by exactly one separator, and restoreCachedMsgs relies on
                // this when it removes entries.
                if (TextUtils.isEmpty(oldMsg)) {
                    newMsg = json.toString();
                } else {
                    newMsg += "^" + json.toString();
                }
                SharedPrefsHelper.putString(KEY_PUSH_MESSAGE, newMsg);
            }

        }
    }

    /**
     * Splits the cache on "^" and parses each piece. Each entry whose begin time has passed is
     * removed from the cache, but it is shown only while its end time has not yet passed. Entries
     * that are not yet due stay cached. A piece that fails JSON parsing is skipped and left in the
     * string.
     */
    public static void restoreCachedMsgs(Context context) {
        String cachedMsg = SharedPrefsHelper.getString(KEY_PUSH_MESSAGE, "");
        if (!TextUtils.isEmpty(cachedMsg)) {
            String[] strings = cachedMsg.split("\\^");

            // old msg's index
            SparseArray<String> sparseArray = new SparseArray<>();
            JSONObject json;
            TrumpetMsg msg;
            for (int i = 0; i < strings.length; i++) {
                json = null;
                try {
                    json = new JSONObject(strings[i]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                msg = parseMsg(json);

                if (msg != null) {
                    long start = msg.getShow_begin_timestamp();
                    long end = msg.getShow_end_timestamp();
                    // The division makes the comparison work in seconds, so both timestamps of the
                    // message are read as epoch seconds.
                    long now = System.currentTimeMillis() / 1000;
                    // Example with begin=100 and end=200: now=150 removes and shows the entry,
                    // now=250 removes it without showing, and now=50 keeps it.
                    if (now >= start) { // 实际显示时间在当前时间之前，显示文本类型的通知，避免重复显示，删除之

                        sparseArray.put(i, strings[i]);
                        if (now <= end) {
                            // Replayed messages always take the text-only path with no video
                            // details, even for video_detail actions, because no detail request is
                            // made here.
                            showNotificationWithoutVideo(context, msg);
                        }
                    }
                }
            }

            if (sparseArray.size() > 0) {
                String newCachedMsg = cachedMsg;

                String oldMsg;
                // Walks the due entries from the highest index down. Entries after the first
                // remove their text together with the preceding "^". For example, "A^B^C" with B
                // and C due becomes "A^B" once "^C" is removed, then "A". String.replace removes
                // every identical occurrence, so duplicate cached copies disappear together.
                for (int i = sparseArray.size() - 1; i >= 0; i--) {
                    oldMsg = sparseArray.keyAt(i) > 0 ? ("^" + sparseArray.valueAt(i)) : sparseArray.valueAt(i);
                    newCachedMsg = newCachedMsg.replace(oldMsg, "");
                }

                SharedPrefsHelper.putString(KEY_PUSH_MESSAGE, newCachedMsg);
            }
        }
    }

    /**
     * Asks the notice endpoint for new messages. It sends "0" as oid when no user is logged in and
     * "0" as lastid when none has been stored yet. Any parsed messages go to showMsgList along
     * with the caller's source tag, which is used only for analytics. Network errors are silently
     * ignored.
     */
    public static void requestTrumpet(final Context context, final String source) {
        RequestParams params = RequestParams.createDefault();
        User user = LoginManager.getCurrentUser();
        String oid = user == null ? "0" : user.getUid();
        params.addUrlParam("oid", oid);
        params.addUrlParam("version", "1");
        params.addUrlParam("seq", "");
        params.addUrlParam("direction", "0");
        String lastId = AppConfig.readValue("push_last_id");
        params.addUrlParam("lastid", TextUtils.isEmpty(lastId) ? "0" : lastId);

        Logger.logTagged(TrumpetPushHelper.class, "requestTrumpet start, url = "
                + ApiUrls.buildConfiguredUrl(ApiUrls.noticePingPath)
                + ", lastId = " + (TextUtils.isEmpty(lastId) ? "0" : lastId));

        // NO_CACHE_ONLY_NETWORK makes every call go to the server instead of returning an earlier
        // cached response.
        HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.noticePingPath), params,
                HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK, new HttpManager.ResponseHandler() {
                    @Override
                    public boolean onData(String response) {
                        Logger.logTagged(TrumpetPushHelper.class, "requestTrumpet response: " + response);
                        List<Msg> msgList = parseMsgList(response);
                        if (msgList != null && !msgList.isEmpty()) {
                            showMsgList(context, msgList, source);
                        }
                        return false;
                    }

                    @Override
                    public void onError(HttpException exception) {
                    }
                });
    }

    /**
     * Returns null when the body is not JSON, when status is not "1" or when there is no data
     * array. Otherwise it returns a list, possibly empty, holding only the mtype 9 entries.
     * Entries of any other mtype are dropped.
     */
    private static List<Msg> parseMsgList(String responseData) {
        JSONObject response = null;
        try {
            response = new JSONObject(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (response != null && "1".equals(response.optString("status"))) {
            JSONArray dataArray = response.optJSONArray("data");
            if (dataArray != null) {

                List<Msg> msgList = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject msgJson = dataArray.optJSONObject(i);
                    if (msgJson.optInt("mtype") == 9) {
                        // Stores the response-level lastid, not an id from the item. It is written
                        // only when at least one mtype 9 entry is present, so a response without
                        // one leaves the stored id unchanged for the next request.
                        AppConfig.writeValue("push_last_id", response.optString("lastid"));
                        Msg msg = parseMsg(msgJson);
                        if (msg != null) {
                            msgList.add(msg);
                        }
                    }
                }
                return msgList;
            }
        }
        return null;
    }

    /**
     * Logs an arrival for every mtype 9 message. The cast is valid because parseMsg always builds
     * a TrumpetMsg. Video-detail pushes are skipped when the ntf_video setting is false; the
     * setting defaults to true.
     */
    private static void showMsgList(final Context context, List<Msg> msgList, String source) {
        for (int i = 0; i < msgList.size(); i++) {
            if (msgList.get(i).getMtype() == 9) {
                final TrumpetMsg msg = (TrumpetMsg) msgList.get(i);

                Analytics.getInstance().logEvent("push_arrive", "id", msg.getId(), "type", msg.getType(), "source", source);

                if (ActionType.video_detail.name().equals(msg.getType()) && !AppConfig.getBoolean("ntf_video", true)) {//跳转详情页
                    Analytics.getInstance().logEvent("push_ignore", "id", msg.getId(), "type", msg.getType());
                    continue;
                }

                long start = msg.getShow_begin_timestamp();
                long end = msg.getShow_end_timestamp();
                long now = System.currentTimeMillis() / 1000;

                // With begin=100 and end=200: now=200 or later drops the message, 100 to 199 shows
                // it, and below 100 caches it. Here now equal to end counts as expired, while
                // restoreCachedMsgs still shows a message at that exact second.
                if (now >= end) { // 已过时

                    // 丢弃
                } else if (now >= start) { // 已到显示时间，立即显示

                    if (ActionType.video_detail.name().equals(msg.getType())) { // 视频类型

                        // Fetches the video by the action key. A success whose data is not a
                        // UgcVideo falls into the catch and shows the text-only version. A null
                        // result shows nothing, and a request error also falls back to text-only.
                        VideoDetailRequest.create(msg.getKey(), new ResultListener() {
                            @Override
                            public void onSuccess(ParsedResult parsedResult) {
                                Logger.logTagged(TrumpetPushHelper.class, "UGCVideoDetailRequest response: " + parsedResult);

                                if (parsedResult != null) {
                                    try {
                                        UgcVideo ugcVideo = (UgcVideo) parsedResult.data;
                                        TrumpetPushHelper.showNotification(context, msg, ugcVideo);
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        TrumpetPushHelper.showNotificationWithoutVideo(context, msg);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                                TrumpetPushHelper.showNotificationWithoutVideo(context, msg);
                            }
                        }).execute();
                    } else {
                        showNotificationWithoutVideo(context, msg);
                    }
                } else { // 未到显示时间，缓存之
                    cacheMsg(msg);
                }
            }
        }
    }

    /**
     * Sets up the shared builder first. If the message has an image URL, the notification is
     * posted later from the bitmap callback; otherwise it is posted right away with the text
     * layout. The video is used only for the tap intent.
     */
    public static void showNotification(final Context context, final TrumpetMsg msg, UgcVideo ugcVideo) {


        if (msg != null) {
            final PendingIntent pendingIntent = createContentIntent(context, msg, ugcVideo);
            PendingIntent delIntent = createDeleteIntent(context, msg);


            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            // setWhen(0L) fixes the notification timestamp to zero. The defaults set here stay in
            // place unless the show-type branches below clear them with setDefaults(0).
            builder.setAutoCancel(true).setWhen(0L).setContentIntent(pendingIntent).setDeleteIntent(delIntent).setSmallIcon(R.drawable.ic_launcher).setTicker(msg.getTitle()).setDefaults(2);


            String showType = msg.getShow_type();
            boolean show_float_notification = "1".equals(msg.getShow_float_notification());
            // On API 21 and above, a show_float_notification value other than "1" clears the
            // builder defaults for show types "2", "3" and "4".
            boolean isApplyHeadAction = Build.VERSION.SDK_INT >= 21;
            // 不显示悬浮通知时清除默认提醒
            boolean suppressHeadsUp = isApplyHeadAction && !show_float_notification;
            int priority = Notification.PRIORITY_HIGH;
            // Priority by show type: "2" gives HIGH, "3" gives MAX and "4" gives LOW. Any other
            // value gives MAX on API 21+ when the float flag is "1", and DEFAULT otherwise,
            // without touching the defaults.
            if ("2".equals(showType)) {
                if (suppressHeadsUp) {
                    builder.setDefaults(0);
                }
            } else if ("3".equals(showType)) {
                if (suppressHeadsUp) {
                    builder.setDefaults(0);
                }
                priority = Notification.PRIORITY_MAX;
            } else if ("4".equals(showType)) {
                priority = Notification.PRIORITY_LOW;
                if (suppressHeadsUp) {
                    builder.setDefaults(0);
                }
            } else {
                priority = isApplyHeadAction && show_float_notification
                        ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
            builder.setPriority(priority);


            final String style = msg.getStyle();

            if (!TextUtils.isEmpty(msg.getImage())) {
                // An unknown style keeps a 0x0 size. That is harmless, because the callback checks
                // the same style chain again and sends unknown styles to the text layout.
                int picW = 0;
                int picH = 0;

                if (NotifyStyle.singlepic.name().equals(style)) {
                    picW = DensityUtil.dpToPx(context, 86f);
                    picH = DensityUtil.dpToPx(context, 64f);
                } else if (NotifyStyle.fullpic.name().equals(style)) {
                    picW = DensityUtil.dpToPx(context, 360f);
                    picH = DensityUtil.dpToPx(context, 200f);
                } else if (NotifyStyle.middlepic.name().equals(style)) {
                    picW = DensityUtil.dpToPx(context, 120f);
                    picH = DensityUtil.dpToPx(context, 90f);
                } else if (NotifyStyle.singlepictitle.name().equals(style)) {
                    picW = DensityUtil.dpToPx(context, 86f);
                    picH = DensityUtil.dpToPx(context, 64f);
                }


                // Final copies so the anonymous bitmap callback can read the target size.
                final float width = picW;
                final float height = picH;

                // The callback can run after this method has returned. It reuses the captured
                // builder and message, and a failed image load (null bitmap) falls back to the
                // text layout.
                ImageUtils.loadBitmap(msg.getImage(), new ImageUtils.BitmapCallback<Bitmap>() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            float picCornerRadius = DensityUtil.dpToPx(context, 6f);

                            if (NotifyStyle.singlepic.name().equals(style)) {
                                showPicNotification(context, builder, msg, bitmap, width, height, picCornerRadius, R.layout.push_notification_singlepic, R.layout.push_notification_title_msg_noexpand);
                            } else if (NotifyStyle.fullpic.name().equals(style)) {
                                showPicNotification(context, builder, msg, bitmap, width, height, picCornerRadius, R.layout.push_notification_fullpic, R.layout.push_notification_title_msg_noexpand);
                            } else if (NotifyStyle.middlepic.name().equals(style)) {
                                showPicNotification(context, builder, msg, bitmap, width, height, picCornerRadius, R.layout.push_notification_middlepic, R.layout.push_notification_title_msg_noexpand);
                            } else if (NotifyStyle.singlepictitle.name().equals(style)) {
                                // singlepictitle is the only style that uses the title-only
                                // collapsed layout; the other picture styles share the
                                // title-and-message one.
                                showPicNotification(context, builder, msg, bitmap, width, height, picCornerRadius, R.layout.push_notification_singlepictitle, R.layout.push_notification_title_noexpand);
                            } else {
                                showDefaultNotification(context, builder, msg);
                            }
                        } else {
                            showDefaultNotification(context, builder, msg);
                        }
                    }
                });
            } else {
                showDefaultNotification(context, builder, msg);
            }
        }
    }

    /**
     * Equivalent to showNotification with no video, so the tap intent carries only the serialized
     * message.
     */
    public static void showNotificationWithoutVideo(Context context, TrumpetMsg msg) {
        showNotification(context, msg, null);
    }

    /**
     * 显示内容为文本的通知
     */
    private static void showDefaultNotification(Context context, NotificationCompat.Builder builder, TrumpetMsg msg) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.push_notification_default);
        // 设置标题
        contentView.setTextViewText(R.id.tv_notify_title, toHtmlText(msg.getTitle()));
        // Below Lollipop the layout is given an explicit background color, white title text and a
        // different arrow icon.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            contentView.setInt(R.id.lay_root, "setBackgroundResource",
                    R.color.notification_push_backgroud);
            contentView.setTextColor(R.id.tv_notify_title, Color.WHITE);
            contentView.setImageViewResource(R.id.notifyIcon, R.drawable.notification_push_arrow_low);
        }
        // Assigning contentView after build replaces the view the builder generated with this
        // custom layout.
        Notification notification = builder.build();
        notification.contentView = contentView;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each post takes a new id from NoticeNotifier, so several pushes appear side by side
            // instead of replacing each other.
            manager.notify(NoticeNotifier.getInstance(context).nextNoticeId(), notification);

            BadgeCounter.increment();

            // img_succ is false here, which marks a post that went through the text path.
            Analytics.getInstance().logEvent("push_show", "id", msg.getId(), "type", msg.getType(), "img_succ"
                    , false, "stat", "ntfp", canPostNotification(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a collapsed view from normalViewId and, on API 16+, an expanded view from
     * expandViewId. Both share the title and message text and the bitmap. If any step throws,
     * nothing is posted and there is no text fallback.
     */
    private static void showPicNotification(Context context, NotificationCompat.Builder builder, TrumpetMsg msg, Bitmap bitmap, float width, float height, float picCornerRadius, int expandViewId, int normalViewId) {

        try {
            // Produces a rounded copy scaled to the style's size. The final boolean argument is
            // false only for the fullpic style.
            Bitmap roundedBitmap = ImageUtils.makeRoundedBitmap(bitmap, width, height, picCornerRadius, !NotifyStyle.fullpic.name().equals(msg.getStyle()));

            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT >= 16) {
                RemoteViews bigPicRemoteViews = new RemoteViews(context.getPackageName(), expandViewId);

                bigPicRemoteViews.setTextViewText(R.id.tv_notify_title, toHtmlText(msg.getTitle()));

                // singlepictitle layouts get no message text, only a title.
                if (!NotifyStyle.singlepictitle.name().equals(msg.getStyle())) {
                    bigPicRemoteViews.setTextViewText(R.id.tv_notify_msg, toHtmlText(msg.getMsg()));
                }

                // fullpic puts the unmodified bitmap in the expanded view and every other style
                // the rounded one. The collapsed view below always uses the rounded copy.
                bigPicRemoteViews.setImageViewBitmap(R.id.iv_notify_image, !NotifyStyle.fullpic.name().equals(msg.getStyle()) ? roundedBitmap : bitmap);

                // The pre-Lollipop dark styling is skipped for the expanded fullpic view but still
                // applied to its collapsed view.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                        && !NotifyStyle.fullpic.name().equals(msg.getStyle())){

                    bigPicRemoteViews .setInt(R.id.lay_root, "setBackgroundResource", R.color.notification_push_backgroud);
                    bigPicRemoteViews .setTextColor(R.id.tv_notify_title, Color.WHITE);
                    bigPicRemoteViews .setTextColor(R.id.tv_notify_msg, 0xCCFFFFFF);
                    bigPicRemoteViews.setImageViewResource(R.id.notifyIcon, R.drawable.notification_push_arrow_low);
                }

                // bigContentView is set only when SDK_INT is 16 or higher; on older devices only
                // the collapsed view is shown.
                notification.bigContentView = bigPicRemoteViews;
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), normalViewId);
            remoteViews.setTextViewText(R.id.tv_notify_title, toHtmlText(msg.getTitle()));

            if (!NotifyStyle.singlepictitle.name().equals(msg.getStyle())) {
                remoteViews.setTextViewText(R.id.tv_notify_msg, toHtmlText(msg.getMsg()));
            }
            remoteViews.setImageViewBitmap(R.id.iv_notify_image, roundedBitmap);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                remoteViews.setInt(R.id.lay_root, "setBackgroundResource",
                        R.color.notification_push_backgroud);
                remoteViews.setTextColor(R.id.tv_notify_title, Color.WHITE);
                remoteViews.setTextColor(R.id.tv_notify_msg, 0xCCFFFFFF);
                remoteViews.setImageViewResource(R.id.notifyIcon, R.drawable.notification_push_arrow_low);
            }

            notification.contentView = remoteViews;

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NoticeNotifier.getInstance(context).nextNoticeId(), notification);

            BadgeCounter.increment();

            Analytics.getInstance().logEvent("push_show", "id", msg.getId(), "type", msg.getType(),
                    "img_succ", true, "ntfp", canPostNotification(context));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens MainActivity with the INVOKE action, the serialized message and, when present, the
     * video object. The request code is the message id and FLAG_UPDATE_CURRENT is set, so two
     * messages with the same id share one PendingIntent and the later extras win. Returns null if
     * the message cannot be serialized.
     */
    private static PendingIntent createContentIntent(Context context, TrumpetMsg msg, UgcVideo ugcVideo) {
        JSONObject json = toJson(msg);
        PendingIntent pendingIntent = null;
        if (json != null) {
            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            intent.setAction("com.uc.vadda.push.action.INVOKE");
            intent.putExtra("msg_content", json.toString());
            if (ugcVideo != null) {
                intent.putExtra("msg_video_info", ugcVideo);
            }
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                    msg.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Sends a DELETE broadcast limited by setPackage to this app, carrying the same serialized
     * message. It uses the same id-based request code as the content intent and returns null when
     * serialization fails.
     */
    private static PendingIntent createDeleteIntent(Context context, TrumpetMsg msg) {

        JSONObject json = toJson(msg);

        PendingIntent pendingIntent = null;
        if (json != null) {
            Intent intent = new Intent("com.uc.vadda.push.action.DELETE");
            intent.setPackage(context.getPackageName());

            intent.putExtra("msg_content", json.toString());

            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), msg.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Returns null only for null input. Missing fields fall back to the opt* defaults, which are
     * an empty string or 0. Without an "item" object, only seq, mtype and ctime are filled in.
     * Title and msg are trimmed.
     */
    public static TrumpetMsg parseMsg(JSONObject content) {
        TrumpetMsg msg = null;

        if (content != null) {
            msg = new TrumpetMsg();

            msg.setSeq(content.optString("seq"));
            msg.setMtype(content.optInt("mtype"));
            msg.setCtime(content.optString("ctime"));
            JSONObject json = content.optJSONObject("item");

            if (json != null) {
                msg.setId(json.optInt("id"));
                msg.setStyle(json.optString("style"));
                msg.setShow_type(json.optString("show_type"));
                msg.setShow_position(json.optString("show_position"));
                msg.setShow_float_notification(json.optString("show_float_notification"));
                msg.setTitle(json.optString("title").trim());
                msg.setMsg(json.optString("msg").trim());
                msg.setShow_begin_timestamp(json.optLong("show_begin_timestamp"));
                msg.setShow_end_timestamp(json.optLong("show_end_timestamp"));
                msg.setImage(json.optString("image"));

                JSONObject action = json.optJSONObject("action");
                if (action != null) {
                    msg.setType(action.optString("type"));
                    msg.setKey(action.optString("key"));
                }
            }
        }

        return msg;
    }

    /**
     * Writes the same nested layout that parseMsg reads (top level, then item, then action), so
     * cached strings and intent extras parse back into equal fields. putOpt skips null values.
     * Returns null for a null message or a JSONException.
     */
    public static JSONObject toJson(TrumpetMsg msg) {
        if (msg != null) {
            JSONObject content = new JSONObject();
            try {
                content.putOpt("seq", msg.getSeq());
                content.putOpt("mtype", msg.getMtype());
                content.putOpt("ctime", msg.getCtime());

                JSONObject item = new JSONObject();
                content.putOpt("item", item);
                item.putOpt("id", msg.getId());
                item.putOpt("style", msg.getStyle());
                item.putOpt("show_type", msg.getShow_type());
                item.putOpt("show_position", msg.getShow_position());
                item.putOpt("show_float_notification", msg.getShow_float_notification());
                item.putOpt("title", msg.getTitle());
                item.putOpt("msg", msg.getMsg());
                item.putOpt("show_begin_timestamp", msg.getShow_begin_timestamp());
                item.putOpt("show_end_timestamp", msg.getShow_end_timestamp());
                item.putOpt("image", msg.getImage());

                JSONObject action = new JSONObject();
                item.putOpt("action", action);
                action.putOpt("type", msg.getType());
                action.putOpt("key", msg.getKey());

                return content;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * An empty or null string yields null, so the TextView is left blank instead of showing empty
     * HTML. Otherwise the HTML markup is rendered into styled text.
     */
    private static CharSequence toHtmlText(String msg) {
        return TextUtils.isEmpty(msg) ? null : Html.fromHtml(msg);
    }


    /********************** 以下是 是否能显示通知的检测 ************************/

    public static boolean hasAppOps(Context context) {
        // True when the platform returns a service under the "appops" name.
        return context.getSystemService("appops") != null;
    }

    /**
     * Assumes notifications are allowed when there is no app-ops service. The result is used only
     * as an analytics field.
     */
    private static boolean canPostNotification(Context context) {
        boolean canPostNoti = true;
        if (hasAppOps(context)) {
            canPostNoti = checkAppOp(context, "OP_POST_NOTIFICATION");
        }
        return canPostNoti;
    }

    /**
     * Looks up the hidden op constant named by opName, then calls checkOpNoThrow(op, uid,
     * package). Only a result of 0 (allowed) counts as permitted. Any reflection failure returns
     * false.
     */
    public static boolean checkAppOp(Context context, String opName) {
        try {
            Object appOpsService = context.getSystemService("appops");
            ApplicationInfo appInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class<?> appOpsClass = Class.forName("android.app.AppOpsManager");
            // If the field lookup fails, getStaticIntField returns 0, and op 0 is then checked
            // instead of the requested op.
            int op = getStaticIntField(appOpsClass, opName);
            Object opMode = invokeMethod(appOpsService, "checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class}, new Object[]{op, uid, packageName});
            // invokeMethod returns null when the call fails, and that case counts as not
            // permitted.
            return opMode != null && (Integer) opMode == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * getMethod finds only public methods, including inherited ones. Any failure is swallowed and
     * gives null, which a caller cannot tell apart from a method that returned null.
     */
    public static Object invokeMethod(Object receiver, String methodName, Class[] params,
                                      Object[] args) {
        Object result = null;

        try {
            Method method = receiver.getClass().getMethod(methodName, params);
            method.setAccessible(true);
            result = method.invoke(receiver, args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * getDeclaredField looks only in the given class, not in its superclasses. The receiver passed
     * to getInt is ignored for a static field. Any failure returns 0, which looks the same as a
     * field whose value is really 0.
     */
    public static int getStaticIntField(Class clazz, String fieldName) {
        int value = 0;

        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.getInt(clazz);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Matched against the message style via name(), so the server strings must equal these
     * constants exactly. Any other style gets the text layout.
     */
    public static enum NotifyStyle {
        text, singlepic, middlepic, fullpic, singlepictitle;
    }


    /**
     * Compared by name() against the action type. Only video_detail changes the flow in this class
     * (setting check and detail request); every other value goes straight to the notification.
     */
    public static enum ActionType {
        url, video_detail, topic_detail;
    }
}
