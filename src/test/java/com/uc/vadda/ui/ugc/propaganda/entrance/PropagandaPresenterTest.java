/*
 * Exercises the hashtag campaign screens under Robolectric. A PropagandaPresenter is driven
 * through load and then loadPage for one rank tab, and its results are read back through
 * getActivity, getItem and hasMore. The observe helper records the kind of every message the
 * presenter posts, so a test can compare the whole sequence. Presenter tests run inside a StandIns
 * environment opened in try-with-resources, and they wait with StandIns.await because results
 * arrive after the call that asked for them. Other tests check that the rank tab pager lets a page
 * go and that the campaign screen, reached through Router, shows its rank cards.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.os.Message;

import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.entrance.ranktab.RankTab;
import com.uc.vadda.ui.ugc.propaganda.entrance.ranktab.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PropagandaPresenterTest {

    /** The campaign page gets its header and rank tabs, then a tab's ranked hashtags. */
    @Test
    public void loadsCampaignThenPagesARankTab() throws Exception {
        try (StandIns env = new StandIns()) {
            final PropagandaPresenter presenter = new PropagandaPresenter();
            // The observer is registered before load is called, so the first message that load
            // posts is recorded too.
            final List<Integer> messages = observe(presenter);
            presenter.load("punjab");
            // getActivity stays null until the campaign has arrived; waiting on it keeps the
            // assertions below from reading an empty result.
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return presenter.getActivity() != null;
                }
            });
            PropagandaInfo info = presenter.getActivity();
            assertEquals("Punjab week", info.title);
            assertEquals("Pick a hashtag and post videos about Punjab.", info.desc);
            assertEquals("punjab", info.inputKey);
            // Two rank tabs come back. The first, named Hot, has rankId likes, which is the key
            // that loadPage, getItem and hasMore take below.
            assertEquals(2, info.subRankList.size());
            assertEquals("Hot", info.subRankList.get(0).name);
            assertEquals("likes", info.subRankList.get(0).rankId);

            // A listed tab reports more to load before any of its pages has been fetched.
            assertTrue(presenter.hasMore("likes"));
            presenter.loadPage("punjab", "likes");
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    // Index 0 of the tab is only filled once the first page is in, so this waits
                    // on the data rather than on a message.
                    return presenter.getItem("likes", 0) != null;
                }
            });
            PropagandaItem top = presenter.getItem("likes", 0);
            assertEquals("3001", top.topicId);
            assertEquals("dance", top.title);
            assertEquals("No.1", top.rankLabel);
            assertEquals(2, top.likes);
            assertEquals(3, top.videos.size());
            assertEquals("food", presenter.getItem("likes", 1).title);
            // Asking past the end gives null rather than throwing: with two topics, index 2 is out
            // of range.
            assertNull(presenter.getItem("likes", 2));
            // Both topics fit on the first page, so the tab has no more pages.
            assertFalse(presenter.hasMore("likes"));
            // The built-in config, the server's config, then the tab's first page.
            assertEquals("[1, 1, 2]", messages.toString());
        }
    }

    /** A tab whose page request failed is asked for again on the next load. */
    @Test
    public void failedPageIsAskedForAgain() throws Exception {
        try (StandIns env = new StandIns()) {
            final PropagandaPresenter presenter = new PropagandaPresenter();
            final List<Integer> messages = observe(presenter);
            presenter.load("punjab");
            StandIns.await(() -> presenter.getActivity() != null);
            // The rank list path is saved, then pointed at a path that makes the page request
            // fail.
            String path = com.uc.vadda.network.ApiUrls.hashtagActivityRankListPath;
            com.uc.vadda.network.ApiUrls.hashtagActivityRankListPath = "/v2/ugc/nosuchrank";
            try {
                presenter.loadPage("punjab", "likes");
                // Message kind 5 is what the presenter posts for the failed page. Waiting for it
                // means the failure has been handled before the path is restored.
                StandIns.await(() -> messages.contains(5));
            } finally {
                // The path is restored in finally, so a timed-out wait cannot leave the static
                // path changed for later tests.
                com.uc.vadda.network.ApiUrls.hashtagActivityRankListPath = path;
            }
            // The same tab is asked for again with the real path and now fills, so the failed
            // attempt did not mark the tab as finished.
            presenter.loadPage("punjab", "likes");
            StandIns.await(() -> presenter.getItem("likes", 0) != null);
            assertEquals("dance", presenter.getItem("likes", 0).title);
        }
    }

    /** A rank tab's page that the pager lets go leaves the pager. */
    @Test
    public void rankTabPageIsLetGo() throws Exception {
        // Only an Activity context is needed here and no StandIns environment, because the adapter
        // is driven directly.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabPagerAdapter adapter = new TabPagerAdapter();
        adapter.setTabs(java.util.Arrays.asList(new RankTab(activity, "likes", "Hot", null, null)));
        android.widget.FrameLayout pager = new android.widget.FrameLayout(activity);
        // The object returned by instantiateItem is passed back to destroyItem, and the container
        // must then be left with zero children.
        Object page = adapter.instantiateItem(pager, 0);
        adapter.destroyItem(pager, 0, page);
        assertEquals(0, pager.getChildCount());
    }

    /** Pages of a tab the campaign does not list are not requested. */
    @Test
    public void ignoresUnknownTab() throws Exception {
        try (StandIns env = new StandIns()) {
            PropagandaPresenter presenter = new PropagandaPresenter();
            // No load came first, so the presenter lists no tabs. Asking for a page leaves hasMore
            // false and getItem null.
            presenter.loadPage("punjab", "likes");
            assertFalse(presenter.hasMore("likes"));
            assertNull(presenter.getItem("likes", 0));
        }
    }

    /** On screen (Router type "operation"): the campaign page shows each tab's ranked hashtags with their joins, likes count and likes text, and my best hashtag's rank, whose more opens My topics. */
    @Test
    public void campaignPageShowsRankCards() throws Exception {
        try (StandIns env = new StandIns()) {
            // The user is logged in so that the screen has a best hashtag of this user's to show.
            env.login("robot-asha");
            ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
            // Router is asked for type operation with key punjab. The intent it starts is used to
            // build PropagandaActivity.
            com.uc.base.route.Router.route(from.get(), "operation", "punjab", "test");
            final ActivityController<PropagandaActivity> screen = Robolectric.buildActivity(PropagandaActivity.class,
                    shadowOf(from.get()).getNextStartedActivity()).setup();
            // The launching activity is torn down once its started intent has been taken.
            from.pause().stop().destroy();
            // Hot tab: dance (2 likes) before food; New tab: food before dance.
            StandIns.await(() -> StandIns.texts(screen.get().findViewById(com.uc.vadda.R.id.sl_vp)).equals(
                    "|dance|2 joined|2|2 likes|food|1 joined|1|1 likes|food|1 joined|1|1 likes|dance|2 joined|2|2 likes"));
            // Asha's own best hashtag and its rank.
            assertEquals("|No.1", StandIns.texts(screen.get().findViewById(com.uc.vadda.R.id.tv_best_rank)));
            // Its "more" opens My topics of this campaign (jump type native).
            screen.get().findViewById(com.uc.vadda.R.id.my_best_more).performClick();
            // The click on more must start an activity. Its intent is checked for MyTopicsActivity
            // and for the campaign key in the topic extra.
            android.content.Intent more = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(com.uc.vadda.ui.ugc.propaganda.mytopics.MyTopicsActivity.class.getName(), more.getComponent().getClassName());
            assertEquals("punjab", more.getStringExtra("topic"));
            screen.pause().stop().destroy();
        }
    }

    /** The kinds of message the presenter posts, in order. */
    private static List<Integer> observe(PropagandaPresenter presenter) {
        // Each posted Message's what is appended in the order it arrives, giving a sequence such
        // as [1, 1, 2].
        final List<Integer> messages = new ArrayList<>();
        // StandIns.resumedOwner supplies the lifecycle owner; a LiveData observer is only called
        // while its owner is active.
        presenter.observe(StandIns.resumedOwner(), new Observer<Message>() {
            public void onChanged(Message m) {
                messages.add(m.what);
            }
        });
        return messages;
    }
}
