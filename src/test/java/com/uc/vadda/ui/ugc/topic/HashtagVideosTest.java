package com.uc.vadda.ui.ugc.topic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.uc.base.route.Router;
import com.uc.vadda.R;
import com.uc.vadda.api.request.HashtagHotRequest;
import com.uc.vadda.api.request.PagedSearchRequest;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.record.VideoDoubleRecordActivity;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HashtagVideosTest {

    private static List<String> ids(List<?> videos) {
        List<String> ids = new ArrayList<>();
        for (Object v : videos) {
            ids.add(((UgcVideo) v).getId());
        }
        return ids;
    }

    /** A hashtag page's hot tab lists the videos posted under that hashtag. */
    @Test
    public void hotTabListsTheHashtagsVideos() throws Exception {
        try (StandIns env = new StandIns()) {
            Replies replies = new Replies();
            List<String> ids = ids(((FeedState) replies.of(HashtagHotRequest.create(0, "3001", 1, "UGCVideoTopic", replies)).data).getVideos());
            java.util.Collections.sort(ids);
            assertEquals("[2001, 2004, 2006]", ids.toString());
        }
    }

    /** On screen (Router type "hashtag"): the rank tab puts the most liked video first, the host's follow button unfollows, and record starts with the hashtag, or with the hashtag's music once downloaded. */
    @Test
    public void hashtagPageRanksFollowsHostAndRecords() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            Activity from = host.get();
            Router.route(from, "hashtag", "3001", "test");
            ActivityController<TopicActivity> screen = Robolectric.buildActivity(TopicActivity.class,
                    shadowOf(from).getNextStartedActivity()).setup();
            final TopicActivity page = screen.get();
            // Meera follows the host, Asha; the hashtag's counts say what they count.
            StandIns.await(() -> StandIns.texts(page.findViewById(R.id.sl_root)).startsWith("|Asha|Host|Following|3|Videos|2|Likes"));
            ((ViewPager) page.findViewById(R.id.sl_vp)).setCurrentItem(1);
            final Fragment rank = page.getSupportFragmentManager().getFragments().get(1);
            assertEquals(TopicRankFragment.class, rank.getClass());
            final RecyclerView grid = rank.getView().findViewById(R.id.rv_ugc_videos);
            StandIns.await(() -> ((BaseRecyclerAdapter<?>) grid.getAdapter()).getItems().size() == 3);
            // 2001 has two likes, the others none.
            assertEquals("2001", ids(((BaseRecyclerAdapter<?>) grid.getAdapter()).getItems()).get(0));

            page.findViewById(R.id.follow_view).performClick();
            final Replies r = new Replies();
            StandIns.await(() -> ((List<?>) r.of(PagedSearchRequest.create(0, 1, 20, r)).data).size() == 0);
            // the button turns once the app has the server's answer too
            StandIns.await(() -> "|Follow".equals(StandIns.texts(page.findViewById(R.id.follow_view))));

            // #dance names Asha's 2001 as the video to duet with: record downloads it and opens the duet recorder.
            page.findViewById(R.id.topic_record).performClick();
            StandIns.await(() -> shadowOf(page).peekNextStartedActivity() != null);
            Intent duet = shadowOf(page).getNextStartedActivity();
            assertEquals(VideoDoubleRecordActivity.class.getName(), duet.getComponent().getClassName());
            assertEquals("2001", duet.getStringExtra("extra_merge_id"));
            assertEquals(new java.io.File("stubs/server/files/2001.mp4").length(), new java.io.File(duet.getStringExtra("extra_merge_path")).length());
            screen.pause().stop().destroy();

            // A hashtag with its own music downloads it first and records with it.
            Router.route(from, "hashtag", "3002", "test");
            ActivityController<TopicActivity> food = Robolectric.buildActivity(TopicActivity.class,
                    shadowOf(from).getNextStartedActivity()).setup();
            StandIns.await(() -> StandIns.texts(food.get().findViewById(R.id.sl_root)).contains("Ravi"));
            // Ravi hosts #food.
            // The download checks the device's free space, which Robolectric reports as none.
            org.robolectric.shadows.ShadowStatFs.registerStats(com.uc.vadda.core.ServiceLocator.get(
                    com.uc.vadda.core.ugc.MusicRepository.class).getDefaultDir(), 1000, 1000, 1000);
            food.get().findViewById(R.id.topic_record).performClick();
            StandIns.await(() -> shadowOf(food.get()).peekNextStartedActivity() != null);
            Intent withMusic = shadowOf(food.get()).getNextStartedActivity();
            assertEquals("food", withMusic.getStringExtra("music_hashtag"));
            assertEquals("Dhol beat", withMusic.getStringExtra("music_title"));
            assertEquals(3000, new java.io.File(withMusic.getStringExtra("music_path")).length());
            food.pause().stop().destroy();
            host.pause().stop().destroy();
        }
    }

    /** Following or unfollowing some other user elsewhere leaves the host's follow button as it is. */
    @Test
    public void otherUsersFollowEventLeavesHostsButton() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            Router.route(host.get(), "hashtag", "3001", "test");
            ActivityController<TopicActivity> screen = Robolectric.buildActivity(TopicActivity.class,
                    shadowOf(host.get()).getNextStartedActivity()).setup();
            final TopicActivity page = screen.get();
            StandIns.await(() -> "|Following".equals(StandIns.texts(page.findViewById(R.id.follow_view))));
            org.greenrobot.eventbus.EventBus.getDefault().post(new com.uc.vadda.entity.event.UGCFollowEvent("1002", 0));
            assertEquals("|Following", StandIns.texts(page.findViewById(R.id.follow_view)));
            screen.pause().stop().destroy();
            host.pause().stop().destroy();
        }
    }
}
