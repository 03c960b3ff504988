/*
 * Feeds hand-built intents to IntentDispatcher from a host activity, then reads the next activity
 * Robolectric recorded as started and checks its class and extras. The first test covers two
 * activity-alias components: one routes a share link by its type parameter, and one plays a local
 * file. The second covers a push payload, two notice types opened in IMActivity on different tabs,
 * and a launch action naming a video. AppConfig login values are written for the notice cases and
 * the session is cleared at the end.
 */
package com.uc.vadda.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.mediaplayer.activity.PlayerActivity;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.im.ui.main.IMActivity;
import com.uc.vadda.ui.ugc.topic.UGCWebViewActivity;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The JUMP alias routes a share link by its type, the PlayerActivity alias plays a local file; push and notice taps open their screens, and a launch action a video by id. */
@RunWith(RobolectricTestRunner.class)
public class IntentDispatcherTest {

    @Test
    public void jumpAliasRoutesByTypeAndPlayerAliasPlaysTheFile() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // type=webview picks the web screen, and info carries the URL-encoded page to open.
        Intent jump = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/v?type=webview&info=http%3A%2F%2Fpage.example%2Fa"));
        // Both intents use ACTION_VIEW, so the dispatcher can only tell them apart by the
        // component's class name, which here is the alias name.
        jump.setComponent(new ComponentName(host, "com.uc.vadda.JUMP"));
        new IntentDispatcher(host, jump).handleIntent();
        // getNextStartedActivity removes the oldest recorded start, so each check consumes one
        // started intent in order.
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(UGCWebViewActivity.class.getName(), web.getComponent().getClassName());

        Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Movies/clip.mp4"));
        play.setComponent(new ComponentName(host, "com.uc.vadda.PlayerActivity"));
        new IntentDispatcher(host, play).handleIntent();
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the path without the file scheme as its data, and the last path
        // segment as displayName.
        assertEquals("/sdcard/Movies/clip.mp4", player.getData().toString());
        assertEquals("clip.mp4", player.getStringExtra("displayName"));
    }

    @Test
    public void pushNoticeAndLaunchActionOpenTheirScreens() {
        // an activity of the app's own, which the router opens the message center from
        ActivityController<BaseActivity> hostController = Robolectric.buildActivity(BaseActivity.class).setup();
        Activity host = hostController.get();

        Intent push = new Intent("com.uc.vadda.push.action.INVOKE");
        push.setComponent(new ComponentName(host, MainActivity.class));
        // mtype 9 with an action of type url: the action's key becomes the web_url extra of the
        // web screen.
        push.putExtra("msg_content", "{\"mtype\":9,\"item\":{\"id\":7,\"action\":{\"type\":\"url\",\"key\":\"http://page.example/news\"}}}");
        new IntentDispatcher(host, push).handleIntent();
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(UGCWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://page.example/news", web.getStringExtra("web_url"));

        // a chat notice opens the chat tab of the message center, any other the notice tab
        AppConfig.writeValue("uid", "1001");
        AppConfig.writeValue("ticket", "t");
        for (int mtype : new int[]{14, 5}) {
            UserMsg msg = new UserMsg();
            msg.setMtype(mtype);
            Intent notice = new Intent("com.uc.vadda.notice.action.INVOKE").putExtra("notice_msg", msg);
            notice.setComponent(new ComponentName(host, MainActivity.class));
            new IntentDispatcher(host, notice).handleIntent();
            // Runs anything posted to the main looper before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent center = shadowOf(host).getNextStartedActivity();
            assertEquals(IMActivity.class.getName(), center.getComponent().getClassName());
            // Launches IMActivity with the recorded intent, so the test can see which tab the
            // pager opened on.
            ActivityController<IMActivity> controller = Robolectric.buildActivity(IMActivity.class, center).setup();
            ViewPager pager = controller.get().findViewById(R.id.im_pager);
            // The child of the tab strip at the pager's current index is the selected tab's label.
            TextView shown = (TextView) ((LinearLayout) controller.get().findViewById(R.id.im_tabs)).getChildAt(pager.getCurrentItem());
            // mtype 14 must open on the message tab, and mtype 5 on the notice tab.
            assertEquals(host.getString(mtype == 14 ? R.string.im_tab_message : R.string.me_page_notice), shown.getText().toString());
            controller.pause().stop().destroy();
        }
        // another app opens a video by id
        Intent launch = new Intent().setComponent(new ComponentName(host, MainActivity.class))
                .putExtra("launch_action", "go_to_ugc_video_detail").putExtra("video_id", "2001");
        // The video id reaches the detail screen in its single_detail_mode_ugc_video_id extra.
        new IntentDispatcher(host, launch).handleIntent();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2001", detail.getStringExtra("single_detail_mode_ugc_video_id"));
        LoginManager.clearUserSession();
        // pause, stop and destroy take the host activity through the end of its lifecycle, in that
        // order.
        hostController.pause().stop().destroy();
    }
}
