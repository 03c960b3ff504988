/*
 * Exercises the user profile features against the StandIns environment: a direct
 * UserDetailRequest, the author screen, the avatar viewer, follow, chat and block on another
 * user's profile, and delete beside a draft on one's own. Screens are built from Intents that are
 * either given directly or captured from a host activity after a route. Each test polls with
 * StandIns.await until the asynchronous server reply reaches the views before asserting. Views are
 * compared through StandIns.texts strings joined by '|', so a change in order or wording breaks
 * these checks. The helpers menu and pick both act on the latest dialog, so menu must run before
 * pick.
 */
package com.uc.vadda.ui.ugc.userinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.api.request.PagedListRequest;
import com.uc.vadda.api.request.UserDetailRequest;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.action.UGCVideoActions;
import com.uc.vadda.ui.ugc.userinfo.uservideos.UserVideoFragment;
import com.uc.vadda.ui.me.Picture2Activity;
import com.uc.vadda.ui.ugc.author.UGCAuthorActivity;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    /** A profile shows the user's name, bio and follow counts from the server. */
    @Test
    public void profileShowsUserFromServer() throws Exception {
        try (StandIns env = new StandIns()) {
            Replies replies = new Replies();
            // The request is created with the same Replies object that then returns its answer, so
            // the user detail is in hand for the assertions that follow.
            UGCUserDetail user = (UGCUserDetail) replies.of(UserDetailRequest.create("1001", replies)).data;
            assertEquals("1001", user.mUserId);
            assertEquals("Asha", user.mUserName);
            assertEquals("Dance every day", user.mBiography);
            // Ravi and Meera follow Asha; Asha follows Meera.
            assertEquals(2, user.mFollowerNum);
            assertEquals(1, user.mFollowingNum);
            // Her videos got two likes; she liked one video.
            assertEquals(2, user.mLikedNum);
            assertEquals(1, user.mLikeVideoNum);
        }
    }

    /** The older author screen, opened by its Intent (nothing in the app starts it), lists whom the user follows and who follows them. */
    @Test
    public void authorScreenListsTheUsersFollows() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<UGCAuthorActivity> screen = Robolectric.buildActivity(UGCAuthorActivity.class,
                    new Intent().putExtra("user_id", "1001")).setup();
            // The fragment list is taken once and indexed as 1 for following and 2 for followers.
            // This matches the videos, following, followers order of the counts checked on
            // sl_tabs.
            final List<Fragment> tabs = screen.get().getSupportFragmentManager().getFragments();
            // Both tabs load on their own, so the wait lasts until each of them lists user 1003's
            // name.
            StandIns.await(() -> StandIns.texts(tabs.get(1).getView()).contains("Meera") && StandIns.texts(tabs.get(2).getView()).contains("Meera"));
            // The header uses a full-width colon after ID, while list rows use ': ', so the two
            // formats are asserted separately.
            assertEquals("|Follow|Asha|ID：1001|Dance every day", StandIns.texts(screen.get().findViewById(R.id.sl_header)));
            // Videos, following and followers counts.
            assertEquals("|2|1|2", StandIns.texts(screen.get().findViewById(R.id.sl_tabs)));
            assertEquals("|Meera|ID: 1003|Follow", StandIns.texts(tabs.get(1).getView()));
            assertEquals("|Ravi|ID: 1002|Follow|Meera|ID: 1003|Follow", StandIns.texts(tabs.get(2).getView()));
            screen.pause().stop().destroy();
        }
    }

    /** Tapping the profile's avatar opens the viewer on the server's picture; a tap on it fades it out and closes it. */
    @Test
    public void avatarTapShowsThePicture() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class,
                    new Intent().putExtra("user_id", "1001")).setup();
            final UserInfoActivity a = screen.get();
            // Waiting for the nickname makes sure the profile answer has been bound before the
            // avatar is tapped.
            StandIns.await(() -> StandIns.texts(a.findViewById(R.id.tv_user_nickname)).equals("|Asha"));
            a.findViewById(R.id.iv_user_avatar).performClick();
            // The viewer's Intent is captured, and the profile is torn down before the viewer is
            // built, so only one screen is live at a time.
            Intent open = shadowOf(a).getNextStartedActivity();
            screen.pause().stop().destroy();
            String url = open.getStringExtra("image_url");
            // The stand-in draws each avatar in the colour its file is named after.
            final int colour = Color.parseColor("#" + url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')));
            ActivityController<Picture2Activity> viewer = Robolectric.buildActivity(Picture2Activity.class, open).setup();
            final Picture2Activity p = viewer.get();
            // The picture loads asynchronously, so the wait samples the centre pixel of the
            // ImageView's bitmap until it matches. A drawable that is not a BitmapDrawable counts
            // as not loaded yet.
            StandIns.await(() -> {
                Drawable d = ((android.widget.ImageView) p.findViewById(R.id.pic)).getDrawable();
                Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
                return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == colour;
            });
            // The tap starts a fade-out rather than an instant close, so finishing is awaited
            // instead of asserted at once.
            p.findViewById(R.id.pic).performClick();
            StandIns.await(p::isFinishing);
            viewer.pause().stop().destroy();
        }
    }

    /** Opens the profile's more menu and returns its rows' texts. */
    private static String menu(Activity profile) {
        profile.findViewById(R.id.iv_detail_more).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dlv);
        String out = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter with no view to recycle, read for its text
            // and followed by '|', so two rows give "A|B|".
            out += ((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.userinfo_more_menuitem_text)).getText() + "|";
        }
        return out;
    }

    /**
     * Acts on the latest dialog, so it must follow menu(). The row's own view is passed, with
     * position and id both set to the row index.
     */
    private static void pick(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dlv);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** On another's profile (Router type "personal"): follow raises the follower count, chat opens with the user, and the more menu blocks, which the server keeps, then offers unblock. */
    @Test
    public void othersProfileFollowsAndBlocks() throws Exception {
        try (StandIns env = new StandIns()) {
            // Logging in makes profile 1002 another user's profile, and only such a profile shows
            // follow, chat and block.
            env.login("robot-asha");
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            Activity from = host.get();
            // The route opens the profile on the app's top activity.
            BaseApplication.getInstance().addActivity(from);
            com.uc.base.route.Router.route(from, "personal", "1002", "test");
            // The host is removed right after routing, so it does not stay registered as the top
            // activity for later screens.
            BaseApplication.getInstance().removeActivity(from);
            Intent next = shadowOf(from).getNextStartedActivity();
            host.pause().stop().destroy();
            assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
            ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, next).setup();
            final UserInfoActivity a = screen.get();
            StandIns.await(() -> StandIns.texts(a.findViewById(R.id.tv_user_nickname)).equals("|Ravi"));
            // Followers start at zero here, so the follow tap below must raise the count to
            // exactly 1.
            assertEquals("|0", StandIns.texts(a.findViewById(R.id.tv_follower_num)));
            // Only one's own profile has the liked tab.
            assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.sl_vp)).getAdapter().getCount());

            a.findViewById(R.id.ll_user_follow).performClick();
            StandIns.await(() -> StandIns.texts(a.findViewById(R.id.tv_follower_num)).equals("|1"));
            // Chat opens with him, and knows I follow him now.
            a.findViewById(R.id.ll_im_entrance).performClick();
            // The chat Intent carries follow as the string "1", reflecting the follow made just
            // before.
            Intent chat = shadowOf(a).getNextStartedActivity();
            assertEquals(com.uc.vadda.ui.ugc.im.ui.chat.ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("1002", chat.getStringExtra("userid"));
            assertEquals("1", chat.getStringExtra("follow"));

            assertEquals("Block|Cancel|", menu(a));
            // Row 0 is Block, as the menu text above shows.
            pick(0);
            // Blocking Ravi ends his follow of Asha on the server.
            final Replies r = new Replies();
            // A fresh Replies queries the server directly, and the returned list is polled until
            // it names only user 1003. This shows the block took effect on the server, not just on
            // screen.
            StandIns.await(() -> {
                List<String> names = new ArrayList<>();
                for (Object o : (List<?>) r.of(PagedListRequest.create(0, 1, 20, r)).data) {
                    names.add(((UGCFollow) o).mUserName);
                }
                return names.toString().equals("[Meera]");
            });
            // After the block the first row reads Unblock, and picking it turns the row back to
            // Block.
            assertEquals("Unblock|Cancel|", menu(a));
            pick(0);
            assertEquals("Block|Cancel|", menu(a));
            screen.pause().stop().destroy();
        }
    }

    /** On one's own profile: a draft saved meanwhile shows first on return, and deleting a video takes that video's cell, not the one before it. */
    @Test
    public void ownProfileDeletesTheRightVideoBesideADraft() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class,
                    new Intent().putExtra("user_id", "1001")).setup();
            // Fragment 0 is the videos tab. Its adapter's item list is held as a live reference,
            // so later size checks see every change the screen makes.
            UserVideoFragment works = (UserVideoFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
            final List<?> cells = ((BaseRecyclerAdapter<?>) ((RecyclerView) works.getScrollableView()).getAdapter()).getItems();
            // The two server videos must be in before the draft is added, or the size 3 check
            // below would not isolate the draft.
            StandIns.await(() -> cells.size() == 2);

            // Pausing before the draft is saved means the resume below is what makes the screen
            // pick it up, which the immediate size check depends on.
            screen.pause();
            DraftVideoInfo draft = StandIns.saveDraft();
            // The finally removes the draft even when an assertion fails, so it cannot carry over
            // into other tests.
            try {
                screen.resume();
                assertEquals(3, cells.size());
                // Index 0 holds the draft and index 1 the first server video. The later checks
                // show the draft still first and 2001 next, so the deleted video's own cell went,
                // not its neighbour.
                UGCVideoActions.deleteVideo((UgcVideo) cells.get(1), "test");
                StandIns.await(() -> cells.size() == 2);
                assertEquals(DraftVideoInfo.class, cells.get(0).getClass());
                assertEquals("2001", ((UgcVideo) cells.get(1)).getId());
            } finally {
                ServiceLocator.get(UgcDraftService.class).removeDraft(draft);
            }
            screen.pause().stop().destroy();
        }
    }
}
