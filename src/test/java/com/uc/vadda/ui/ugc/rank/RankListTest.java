/*
 * Checks the creator rank list at three levels: the reply to a first-page request as `Replies`
 * hands it back, the parser fed a hand-built JSON body whose data field is encrypted with
 * `AesCipher`, and the rank screen, whose bottom bar text must follow the tab shown. The screen
 * tests run inside a `StandIns` scope and log in first, so the bar has a rank of the user's own to
 * show. They poll with `StandIns.await` until the expected text appears rather than reading the
 * bar once. Every controller built is taken through pause, stop and destroy before the scope
 * closes.
 */
package com.uc.vadda.ui.ugc.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.uc.vadda.api.request.PagedRequest;
import com.uc.vadda.entity.User;
import com.uc.vadda.network.RankParser;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.util.AesCipher;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankListTest {

    /** The 24 h creator rank lists creators by the likes their videos got. */
    @Test
    public void ranksCreatorsByLikes() throws Exception {
        try (StandIns env = new StandIns()) {
            Replies replies = new Replies();
            // A request for the page starting at 0 is passed to `replies.of`, and the result's
            // data is cast to `RankResult`, so the reply must go through the rank parser for the
            // cast to hold.
            RankResult rank = (RankResult) replies.of(PagedRequest.create(0, 1, replies)).data;
            User first = rank.users.get(0);
            assertEquals("Asha", first.getNickname());
            assertEquals("1", first.getRank());
            assertEquals("2", first.getLikes());
            assertEquals("1001", first.getUid());
            assertEquals(3, rank.users.size());
            // Logged out, the server sends no "mine" entry.
            assertNull(rank.user);
        }
    }

    /** "mine" fills the user's own row; a failed status carries no data. */
    @Test
    public void parsesOwnRowAndRefusedStatus() throws Exception {
        // The parser reads the data field as an `AesCipher`-encrypted JSON string, so the plain
        // body is encrypted before it is wrapped; "mine" carries the user's own row and "top_list"
        // the ranked creators.
        String data = AesCipher.encrypt("{\"mine\":{\"nickname\":\"Me\",\"rank_num\":\"7\",\"like_num\":\"3\"},"
                + "\"top_list\":[{\"nickname\":\"Top\",\"rank_num\":\"1\",\"like_num\":\"9\",\"user_id\":\"5\",\"follow_flag\":\"1\"}]}");
        // Status 1 marks a good reply, and the next value of 2 is copied into the result's next
        // field, as the assertion below checks.
        RequestTask.ParsedResult<RankResult> ok = RankParser.parseRankList(
                new JSONObject().put("status", 1).put("next", 2).put("data", data).toString());
        assertEquals(2, ok.next);
        assertEquals("Me", ok.data.user.getNickname());
        assertEquals("7", ok.data.user.getRank());
        assertEquals("1", ok.data.users.get(0).getRs());

        // The status comes as the string "0" and is still read as the number 0; even with a data
        // field present, the result carries no data and no exception escapes the parse.
        RequestTask.ParsedResult<RankResult> refused = RankParser.parseRankList("{\"status\":\"0\",\"data\":\"x\"}");
        assertEquals(0, refused.status);
        assertNull(refused.data);
    }

    /** On screen: each tab's own rank of mine shows in the bottom bar, named by that tab. */
    @Test
    public void bottomBarShowsMyRankOfTheShownTab() throws Exception {
        try (StandIns env = new StandIns()) {
            // Logged in, the screen has a rank of the user's own to put in the bar; logged out,
            // "mine" is absent, as the first test shows.
            env.login("robot-asha");
            org.robolectric.android.controller.ActivityController<android.app.Activity> from = Robolectric.buildActivity(android.app.Activity.class).setup();
            // `openRank` only starts an intent from the plain activity; that intent then builds
            // the rank screen, so `UGCRankActivity` gets the extras the app would pass for tab 0.
            com.uc.vadda.manager.NavigationUtils.openRank(from.get(), 0, "test");
            final org.robolectric.android.controller.ActivityController<UGCRankActivity> screen =
                    Robolectric.buildActivity(UGCRankActivity.class, shadowOf(from.get()).getNextStartedActivity()).setup();
            // The opener is no longer needed once its started intent has been taken.
            from.pause().stop().destroy();
            final android.widget.TextView bar = screen.get().findViewById(com.uc.vadda.R.id.tv_get);
            StandIns.await(() -> bar.getText().toString().equals("You are No. 1 in the Last 24 hours rank"));
            ((android.support.v4.view.ViewPager) screen.get().findViewById(com.uc.vadda.R.id.rank_list_viewpager)).setCurrentItem(1);
            // Moving the pager to its second tab must rewrite the bar with that tab's own rank and
            // name.
            StandIns.await(() -> bar.getText().toString().equals("You are No. 1 in the Last 7 days rank"));
            screen.pause().stop().destroy();
        }
    }

    /** Recreated (as on rotation), the bar still follows the tab that is shown. */
    @Test
    public void bottomBarFollowsShownTabAfterRecreate() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            org.robolectric.android.controller.ActivityController<UGCRankActivity> screen =
                    Robolectric.buildActivity(UGCRankActivity.class).setup().recreate();
            final android.widget.TextView bar = screen.get().findViewById(com.uc.vadda.R.id.tv_get);
            StandIns.await(() -> bar.getText().toString().equals("You are No. 1 in the Last 24 hours rank"));
            screen.pause().stop().destroy();
        }
    }
}
