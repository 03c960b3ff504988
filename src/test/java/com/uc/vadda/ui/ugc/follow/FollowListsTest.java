/*
 * Checks the follow lists twice. First it works at the request level, sending request objects
 * through a Replies and reading the UGCFollow rows returned. Then it works on screen, from the
 * logged-in user's own profile through to the following list and its search. names() reduces a
 * reply to ordered name=flag pairs, and likedIds() reads the video ids bound in a tab's grid, so
 * each assertion compares a single string.
 */
package com.uc.vadda.ui.ugc.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.uc.vadda.R;
import com.uc.vadda.api.request.FollowRequest;
import com.uc.vadda.api.request.FollowStatusRequest;
import com.uc.vadda.api.request.PagedListRequest;
import com.uc.vadda.api.request.PagedSearchRequest;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.userinfo.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FollowListsTest {

    /**
     * result.data has to be a list of UGCFollow. Each row becomes name=flag in list order, so the
     * asserted strings also fix the order.
     */
    private static String names(RequestTask.ParsedResult result) {
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) result.data) {
            out.add(((UGCFollow) o).mUserName + "=" + ((UGCFollow) o).mFollowFlag);
        }
        return out.toString();
    }

    /**
     * Reads the adapter's items rather than its views, so rows that are not on screen still count.
     */
    private static String likedIds(android.support.v4.app.Fragment tab) {
        android.support.v7.widget.RecyclerView grid = tab.getView().findViewById(R.id.rv_ugc_videos);
        List<String> out = new ArrayList<>();
        for (Object v : ((com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter<?>) grid.getAdapter()).getItems()) {
            out.add(((com.uc.vadda.ui.ugc.UgcVideo) v).getId());
        }
        return out.toString();
    }

    /** My following and followers lists, and a follow and unfollow that change them. */
    @Test
    public void listsFollowsAndFollowChangesThem() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            Replies r = new Replies();
            // This request type is read before and after each change, so its rows show the effect
            // of that change.
            assertEquals("[Meera=1]", names(r.of(PagedSearchRequest.create(0, 1, 20, r))));
            // One row here has flag 0. That user is not yet followed, and the flag turns to 1 once
            // the follow below is made.
            assertEquals("[Ravi=0, Meera=1]", names(r.of(PagedListRequest.create(0, 1, 20, r))));

            // Following user 1002 adds them to the first list and flips their flag in it.
            assertEquals(1, r.of(FollowRequest.createForUser("1002", 0, r)).status);
            // The newest follow comes first.
            assertEquals("[Ravi=1, Meera=1]", names(r.of(PagedSearchRequest.create(0, 1, 20, r))));

            // After this request the user followed above is gone again, and the list is back to
            // how it began.
            r.of(FollowStatusRequest.create("1002", r));
            assertEquals("[Meera=1]", names(r.of(PagedSearchRequest.create(0, 1, 20, r))));
        }
    }

    /** On screen: my profile also lists the videos I liked, and its following count opens my following list, whose search looks among those I follow. */
    @Test
    public void ownProfileOpensFollowingListAndItsSearch() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            // The profile opened is the logged-in user's own, which is what gives it the
            // liked-videos tab.
            final ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class,
                    new Intent().putExtra("user_id", "1001")).setup();
            StandIns.await(() -> StandIns.texts(profile.get().findViewById(R.id.tv_user_nickname)).equals("|Asha"));
            // One's own profile has a second tab: the videos one liked (Asha liked 2003).
            final List<android.support.v4.app.Fragment> tabs = profile.get().getSupportFragmentManager().getFragments();
            // The fragments arrive after setup, so the list is polled until both tabs exist and
            // the second one holds the liked video.
            StandIns.await(() -> tabs.size() == 2 && likedIds(tabs.get(1)).equals("[2003]"));
            // reached through its tab
            android.view.View likedTab = ((android.view.ViewGroup) profile.get().findViewById(R.id.sl_tabs)).getChildAt(1);
            assertTrue(likedTab.isShown());
            // Clicking the tab has to move the pager to that tab's page, index 1.
            likedTab.performClick();
            assertEquals(1, ((android.support.v4.view.ViewPager) profile.get().findViewById(R.id.sl_vp)).getCurrentItem());
            profile.get().findViewById(R.id.ll_following).performClick();
            final ActivityController<UGCMeFollowActivity> screen = Robolectric.buildActivity(UGCMeFollowActivity.class,
                    shadowOf(profile.get()).getNextStartedActivity()).setup();
            StandIns.await(() -> !StandIns.texts(screen.get().findViewById(R.id.rv_ugc_videos)).isEmpty());
            // Each row contributes the user's name text and then the description text.
            assertEquals("|Meera|Songs and duets", StandIns.texts(screen.get().findViewById(R.id.rv_ugc_videos)));

            screen.get().findViewById(R.id.rlSearch).performClick();
            // The fragment enters search mode after the click, so the test waits for it before
            // typing.
            StandIns.await(() -> ((FollowSearchFragment) screen.get().getSupportFragmentManager().getFragments().get(0)).isSearchMode());
            ((EditText) screen.get().findViewById(R.id.etSearchInput)).setText("a");
            // Asha, Ravi and Meera all hold an "a"; Asha follows only Meera.
            StandIns.await(() -> !StandIns.texts(screen.get().findViewById(R.id.mSearchRecyclerView)).isEmpty());
            // The search looks only among followed users, so the one followed user is the only
            // match.
            assertEquals("|Meera|Songs and duets", StandIns.texts(screen.get().findViewById(R.id.mSearchRecyclerView)));
            // The activities are destroyed in the reverse of the order they were opened.
            screen.pause().stop().destroy();
            profile.pause().stop().destroy();
        }
    }
}
