package com.uc.vadda.ui.me.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.badge.BadgeManager;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.Msg;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.ui.me.notifications.NotificationSettingActivity;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.im.ui.main.IMActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Notices fetched from the server become system notifications (and count on the launcher's badge), unless their
 * type is switched off, and fill the notice tab.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    private static JSONObject post(StandIns env, String path, String form) throws Exception {
        return new JSONObject(ServerHost.post(env.servers.apiUrl() + path, form));
    }

    /** Asks for the notices as the app does; gives the manager that shows them. */
    private static NotificationManager requestNotices(Application app) throws Exception {
        // the notifier keeps the first Application it meets; each test has a new one
        java.lang.reflect.Field instance = NoticeNotifier.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The first null is the receiver, ignored for a static field; the second clears the
        // instance, so getInstance below builds a new notifier bound to app.
        instance.set(null, null);
        NoticeNotifier.getInstance(app).requestNotice("test");
        // The manager comes from the same Application the notifier was given, so whatever it posts
        // shows up in shadowOf(manager).
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A new guest on another phone follows Asha (uid 1001); gives the guest's session (uid, nickname). */
    private static JSONObject followAsha(StandIns env, String clientId) throws Exception {
        // A distinct clientid gives a new guest; the uid and ticket in the reply authenticate the
        // follow_add below.
        JSONObject session = post(env, "/v1/user/guestregister", "clientid=" + clientId);
        post(env, "/v1/follow_add", "following_id=1001&uid=" + session.getString("uid") + "&ticket=" + session.getString("ticket"));
        return session;
    }

    /** Lets intent resolve to an app of package pkg. */
    private static void resolve(Application app, Intent intent, String pkg) {
        // Robolectric's package manager resolves nothing by default; adding this ResolveInfo makes
        // queries for intent return one entry in pkg.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void newNoticeBecomesASystemNotification() throws Exception {
        try (StandIns env = new StandIns()) {
            Application app = RuntimeEnvironment.getApplication();
            // the launcher is one that shows badges
            resolve(app, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.sec.android.app.launcher");
            // Both the home intent and the badge broadcast action resolve to the same launcher
            // package.
            resolve(app, new Intent("android.intent.action.BADGE_COUNT_UPDATE"), "com.sec.android.app.launcher");
            // The follower's nickname is kept before switching accounts, because the notification
            // title must equal it.
            String follower = followAsha(env, "phone-1").getString("nickname");
            // Signing in after the follow means the follow is already on the server when notices
            // are fetched.
            env.login("robot-asha");

            NotificationManager manager = requestNotices(app);
            // The fetch is asynchronous; the condition is polled until exactly one notification
            // has been posted.
            ServerHost.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(follower, shadowOf(shown).getContentTitle().toString());
            assertEquals("started following you", shadowOf(shown).getContentText().toString());
            // The badge is checked through the broadcast sent: one follow notice gives badge_count
            // 1, tagged with this app's package name. findFirst().get() throws if no such
            // broadcast was sent.
            Intent badge = shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
            assertEquals(1, badge.getIntExtra("badge_count", 0));
            assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        } finally {
            // the badge manager keeps the badger (and this test's Application) it found
            java.lang.reflect.Field badger = BadgeManager.class.getDeclaredField("instance");
            badger.setAccessible(true);
            // Being in finally, this reset also runs when an assertion above fails, so the next
            // test's badge manager looks up its badger again.
            badger.set(null, null);
        }
    }

    @Test
    public void noticeTabListsNoticesAndOpensTheFollowers() throws Exception {
        try (StandIns env = new StandIns()) {
            // Two guests follow the account; only the first one's session is kept, because that
            // one is followed back.
            JSONObject followedBack = followAsha(env, "phone-1");
            followAsha(env, "phone-2");
            env.login("robot-asha");
            // Asha follows the first back
            post(env, "/v1/follow_add", "following_id=" + followedBack.getString("uid") + "&uid=1001&ticket=" + AppConfig.readValue("ticket"));
            // Both follows are expected to merge into one notice row, and tapping it opens the
            // list of followers.
            Intent next = tapTheOnlyNotice();
            assertEquals(NoticeUserListActivity.class.getName(), next.getComponent().getClassName());

            NoticeUserListActivity users = Robolectric.buildActivity(NoticeUserListActivity.class, next).setup().get();
            ListView list = users.findViewById(R.id.lvNotice);
            // One row per follower, and the title counts them: two followers give "2 Users
            // followed you".
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("2 Users followed you", ((TextView) users.findViewById(R.id.title_tv)).getText().toString());
            // each follower's button says whether Asha follows that one
            assertEquals("|" + followedBack.getString("nickname") + "|ID " + followedBack.getString("uid") + "|Following",
                    StandIns.texts(list.getChildAt(0)));
            // Only the ending is checked for the second row, since that guest's nickname and uid
            // were not kept.
            assertTrue(StandIns.texts(list.getChildAt(1)).endsWith("|Follow"));
        }
    }

    /** From the notice tab: the server's rank notice opens the creator rank on its tab. */
    @Test
    public void rankNoticeOpensTheCreatorRank() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            // Only the class of the started Activity is compared; its extras are not checked.
            assertEquals(com.uc.vadda.ui.ugc.rank.UGCRankActivity.class.getName(), tapTheOnlyNotice().getComponent().getClassName());
        }
    }

    /** A rank notice that came without its content still gets a row. */
    @Test
    public void rankNoticeWithoutContentGetsARow() {
        // No server is involved: a bare UserMsg with only its type set, so every content field
        // keeps its default.
        UserMsg rank = new UserMsg();
        rank.setMtype(6);
        NoticeListAdapter adapter = new NoticeListAdapter(RuntimeEnvironment.getApplication());
        adapter.setMsgs(Collections.<Msg>singletonList(rank));
        // A null convertView makes the adapter inflate a new row; the ListView only serves as its
        // parent.
        View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        // The missing content must render as empty text rather than throw.
        assertEquals("", ((TextView) row.findViewById(R.id.itemDes)).getText().toString());
    }

    /** Opens the notice tab, waits for its one notice and taps it: the screen the tap starts. */
    private static Intent tapTheOnlyNotice() throws Exception {
        // tabIndex 0 selects the notice tab; setup() runs create, start and resume, so the tab
        // starts loading.
        ActivityController<IMActivity> controller = Robolectric.buildActivity(IMActivity.class,
                new Intent().putExtra("tabIndex", 0)).setup();
        IMActivity im = controller.get();
        ListView list = im.findViewById(R.id.lvNotice);
        // Footer views count in the adapter, so they are subtracted to count notices only: one
        // notice and one footer give 2 - 1 = 1.
        ServerHost.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
        // With a null view and position 0, the list's item click listener is called for the first
        // row.
        list.performItemClick(null, 0, 0);
        // The started Intent is read from the shadow before the activity is torn down.
        Intent next = shadowOf(im).getNextStartedActivity();
        controller.pause().stop().destroy();
        return next;
    }

    @Test
    public void switchedOffNoticeTypeIsNotShown() throws Exception {
        try (StandIns env = new StandIns()) {
            Application app = RuntimeEnvironment.getApplication();
            ActivityController<NotificationSettingActivity> settings = Robolectric.buildActivity(NotificationSettingActivity.class).setup();
            ((ListView) settings.get().findViewById(R.id.list)).getChildAt(2).performClick(); // follows: off
            settings.pause().stop().destroy();
            // Two events reach the account: a follow, whose type was switched off, and a like on
            // video 2001.
            followAsha(env, "phone-1");
            JSONObject fan = post(env, "/v1/user/guestregister", "clientid=phone-2");
            post(env, "/v1/ugc_like_video", "id=2001&uid=" + fan.getString("uid") + "&ticket=" + fan.getString("ticket"));
            env.login("robot-asha");

            NotificationManager manager = requestNotices(app);
            // Waits for the first notification, then requires it to be the only one; if the follow
            // showed too, the count would be 2.
            ServerHost.waitFor(() -> shadowOf(manager).getAllNotifications().size() > 0);
            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            assertEquals("liked your video", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
            // The follow switch is a stored setting that outlives the test, so it is turned back
            // on.
            AppConfig.putBoolean("ntf_follow", true);
        }
    }
}
