/*
 * Takes one launch intent and, in a single handleIntent pass, records where the app was opened
 * from through OpenSourceHolder and sends the user to the matching screen. The component class
 * name picks between deep-link handling (names ending in JUMP) and local playback (names ending in
 * PlayerActivity). After that, the push, notice and launch-action handlers each check their own
 * action or extras, so several can apply to one intent. Badge counts and analytics events are
 * updated along the way, and the startup source is reported last.
 */
package com.uc.vadda.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.uc.base.push.TrumpetPushHelper;
import com.uc.base.route.Router;
import com.uc.vadda.badge.BadgeCounter;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes.PageName;
import com.uc.vadda.entity.TrumpetMsg;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.manager.startup.StartupSource;
import com.uc.vadda.mediaplayer.activity.PlayerActivity;
import com.uc.vadda.mediaplayer.network.MediaUtils;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the context and intent given at construction; the private handlers read the intent field
 * directly and rely on the null check made in handleIntent.
 */
public class IntentDispatcher {
  
    private Context context;
    private Intent intent;
    
    public IntentDispatcher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }
    
    /**
     * Handlers run in a fixed sequence and several may call setSourceType, so their calls happen
     * in this order; for example, a JUMP intent that also has launch_action "go_to_main" calls it
     * with 5 and then with 6.
     */
    public void handleIntent() {
        if(intent != null) {

	        String clazzName = intent.getComponent().getClassName();
	        // Any component whose class name ends with JUMP takes this branch, and the same data
	        // string feeds both source tagging and share routing.
	        if(clazzName != null && clazzName.endsWith("JUMP")) {
	            String jumpTarget = intent.getDataString();
	            handleJumpTarget(jumpTarget);
	            handleShareJump(jumpTarget);
	        } else if(clazzName != null && clazzName.endsWith("PlayerActivity")) {
	            // The source type is written only after startActivity for the player has been
	            // called.
	            playLocalVideo();
	            OpenSourceHolder.setSourceType(3);
	        }
	        // These three run for every intent, whichever branch above was taken; each does
	        // nothing unless its own action string or extras match.
	        handlePushMessage();
	        handleNoticeClick();
			handleLaunchAction();
	        
	        // The badge is cleared only for intents with no action; push and notice intents carry
	        // an action and decrement the badge in their own handlers instead.
	        if(TextUtils.isEmpty(intent.getAction())) {
	            BadgeCounter.clear();
	        }
	        StartupSource.reportStartupSource();
        }
    }

	/**
	 * Two separate checks: "go_to_main" tags the source even without a video id, while any
	 * non-empty action plus a video id sets type 6, but only "go_to_ugc_video_detail" navigates.
	 */
	private void handleLaunchAction() {

		String launchAction = intent.getStringExtra("launch_action");
		String videoId = intent.getStringExtra("video_id");

		if ("go_to_main".equals(launchAction)) {

			OpenSourceHolder.setSourceType(6);
			OpenSourceHolder.setSource("vidmate");

		}

		if (!TextUtils.isEmpty(launchAction) && !TextUtils.isEmpty(videoId)) {

			OpenSourceHolder.setSourceType(6);

			if ("go_to_ugc_video_detail".equals(launchAction)) {

				NavigationUtils.openVideoDetailById(videoId, PageName.app_launch.toString());
			}
		}
	}

	/**
	 * Routes only when both the "type" and "info" query parameters come out non-empty; for
	 * example, ?type=video&info=abc routes ("video", "abc") under the private_jump page name and
	 * logs a share_jump event.
	 */
	private void handleShareJump(String data) {
        if(!TextUtils.isEmpty(data)) {
            Uri uri = Uri.parse(data);
            String type = "";
            String typeStr =  uri.getQueryParameter("type");
            if(!TextUtils.isEmpty(typeStr)) {
                type = URLDecoder.decode(typeStr);
            }
            
            String info = "";
            String infoStr = uri.getQueryParameter("info");
            if(!TextUtils.isEmpty(infoStr)) {
                info = URLDecoder.decode(infoStr);
            }
            
            if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(info)) {
                Router.route(context, type, info, PageName.private_jump.toString());
                Analytics.getInstance().logEvent("share_jump", "type", type, "info", info);
            }
        }
    }
    
    /**
     * Source type 5 is set even for an empty target. The substring checks run in order, so a
     * target containing both "video" and "topic" is tagged "video", and a target matching none
     * keeps whatever source was set before.
     */
    private void handleJumpTarget(String target) {
        OpenSourceHolder.setSourceType(5);
        if(!TextUtils.isEmpty(target)) {
            if(target.contains("video")) {
                OpenSourceHolder.setSource("video");
            } else if(target.contains("topic")) {
                OpenSourceHolder.setSource("topic");
            } else if(target.contains("punjab")) {
                OpenSourceHolder.setSource("punjab");
            } else if(target.contains("homepage")) {
                OpenSourceHolder.setSource("homepage");
            }
        }
    }
    
    /**
     * Starts PlayerActivity with video type 6 and a display name. The name comes from the
     * "displayName" extra, else the last path segment for non-file schemes or a name from
     * MediaUtils for file ones, and finally the current time in milliseconds.
     */
    private void playLocalVideo() {
        if(intent != null) {
            Uri fileUri = intent.getData();
            if(fileUri != null) {
                String filePath = fileUri.toString();
                String fileName = intent.getStringExtra("displayName");
                if(TextUtils.isEmpty(fileName)) {
                    if(fileUri.getScheme() != null && !fileUri.getScheme().equals("file")) {
                        fileName = fileUri.getLastPathSegment();
                    } else {
                    	fileName = MediaUtils.getFileName(fileUri.toString());
                    }

                    if(TextUtils.isEmpty(fileName)) {
                        fileName = String.valueOf(new Date().getTime());
                    }
                }
                
                if( (fileUri.getScheme() != null) && (fileUri.getScheme().equalsIgnoreCase("file")) ) {
                    filePath = Uri.decode(fileUri.toString());
                    int index = filePath.indexOf("/");
                    if(index != -1){
                        filePath =filePath.substring(index + 2);
                    }
                }else if( (fileUri.getScheme() != null) && (fileUri.getScheme().equalsIgnoreCase("content")) ){
                    try{
                        Uri uri = MediaUtils.getFileUriFromContent(context, fileUri);
                        if(uri != null){
                            String path = new File(uri.toString()).getAbsolutePath();
                            if(TextUtils.isEmpty(path)){
                                return;
                            }
                            filePath = path.substring(path.indexOf(":") + 1);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                
                Intent playIntent = new Intent(context, PlayerActivity.class);
                playIntent.putExtra("videoType", 6);
                playIntent.setData(Uri.parse(filePath));
                playIntent.putExtra("displayName", fileName);
                context.startActivity(playIntent);
            }
        }
    }
    
    /**
     * A notice tap acts only when "notice_msg" is a UserMsg and the user is logged in; otherwise
     * nothing changes, not even the badge.
     */
    private void handleNoticeClick() {
        if("com.uc.vadda.notice.action.INVOKE".equals(intent.getAction())) {
            Serializable serializable = intent.getSerializableExtra("notice_msg");
            if(serializable instanceof UserMsg) {
                UserMsg msg = (UserMsg)serializable;
                if(LoginManager.isLoggedIn()) {
                    OpenSourceHolder.setSourceType(2);
                    // Types 1 and 11 open the item's video detail when it has a non-empty id. Type
                    // 14 opens notice messages with 1, and all other types with 0. The badge
                    // decrement and the notice_click event follow for every type, even a 1 or 11
                    // with no item.
                    if (msg.getMtype() == 1 || msg.getMtype() == 11){
                        if (msg.getItem() != null && !TextUtils.isEmpty(msg.getItem().getId())) {
	                        //打开视频详情
	                        NavigationUtils.openVideoDetailByRefer(msg.getItem(),
                                    PageName.notice.toString());
                        }
                    } else if(msg.getMtype() == 14) {
                        NavigationUtils.openNoticeMessage(1, "push");
                    } else {
                        NavigationUtils.openNoticeMessage(0, "push");
                    }
                    BadgeCounter.decrement();
                    Analytics.getInstance().logEvent("notice_click", "mtype", msg.getMtype(), "seq", msg.getSeq());
                }
            }
        }
    }
    
    /**
     * Source type 1 is set as soon as "msg_content" is non-empty, even if parsing then fails or
     * returns null. Malformed JSON is swallowed, so there is then no navigation, badge change or
     * event.
     */
    private void handlePushMessage() {
        if("com.uc.vadda.push.action.INVOKE".equals(intent.getAction())) {
            String msgJson = intent.getStringExtra("msg_content");
            if(!TextUtils.isEmpty(msgJson)) {
                OpenSourceHolder.setSourceType(1);
                try {
                    JSONObject msgJO = new JSONObject(msgJson);
                    TrumpetMsg msg = TrumpetPushHelper.parseMsg(msgJO);
                    if(msg != null) {
                        String type = msg.getType();
                        String key = msg.getKey();
                        // Chooses by action type name: url opens a web view on the key, and
                        // video_detail prefers a full UgcVideo extra and falls back to loading by
                        // id. topic_detail opens the topic, and any other type goes to the generic
                        // Router with the key.
                        if(TrumpetPushHelper.ActionType.url.name().equals(type)) {
                            NavigationUtils.openWebView(context, key, "", "", true, PageName.push.toString());
                        } else if(TrumpetPushHelper.ActionType.video_detail.name().equals(type)) {
                            Serializable extra = intent.getSerializableExtra("msg_video_info");
                            if(extra instanceof UgcVideo) {
                                NavigationUtils.openVideoDetailAt((UgcVideo) extra, PageName.push.toString(), false, 0, 0);
                            } else {
                                NavigationUtils.openVideoDetailById(key, PageName.push.toString());
                            }
                        } else if(TrumpetPushHelper.ActionType.topic_detail.name().equals(type)) {
                            NavigationUtils.openTopicById(context, key, PageName.push.toString());
                        } else {
                            Router.route(context, type, key, PageName.push.toString());
                        }
                        // The decrement and the click_push event run after every navigation
                        // branch, including the Router fallback.
                        BadgeCounter.decrement();
                        Analytics.getInstance().logEvent("click_push", "id", msg.getId(), "type", type);
                    }
                } catch (JSONException e) {
                    // Ignore.
                }
            }
        }
    }
    
}
