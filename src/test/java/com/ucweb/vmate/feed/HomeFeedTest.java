/*
 * Runs the home feed tab of MainActivity in three tests. The first walks through the first load,
 * exposure, opening a row, an upload event, a pull to refresh and a load more. The second rebinds
 * the first row twice within 200 ms to see which icon stays. The third serves twelve videos so
 * that scrolling past ten brings a second page. Loads are observed by adding a Replies object to
 * the UgcFeedLoader singleton, and it is removed again so that it doesn't collect during later
 * tests.
 */
package com.ucweb.vmate.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoActionsTest;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.ucweb.vmate.task.Task;
import com.ucweb.vmate.task.UgcFeedLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The home tab shows the videos the server holds and reports their exposure; a tap opens
 * one, a finished
 * upload joins the head of the list, a pull loads it again and the end of the list asks for more.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * True once a recorded Task has the given way and succeeded, so a failed load or a load of the
     * other kind doesn't count.
     */
    private static boolean loaded(Replies loads, String way) {
        for (Object task : loads.got) {
            if (way.equals(((Task) task).getWay()) && ((Task) task).isSuccess()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeTabShowsRefreshesAndLoadsMore() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.putBoolean("auto_play", true); // not the first run: no video opens by itself
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                final FeedListView feed = StandIns.tab(screen.get(), FeedListView.class);
                final List<UgcVideo> shown = feed.getPresenter().getAdapter().getItems();
                // The ids go into a TreeSet so the check holds whatever order the server sends
                // them in.
                StandIns.await(() -> shown.size() >= 6);
                java.util.Set<String> ids = new java.util.TreeSet<>();
                for (UgcVideo video : shown.subList(0, 6)) {
                    ids.add(video.getId());
                }
                assertEquals("[2001, 2002, 2003, 2004, 2005, 2006]", ids.toString());
                // The rows on screen are reported as seen.
                StandIns.await(() -> shown.get(0).isSelected());

                // A tap on a row opens the video's detail page.
                RecyclerView list = (RecyclerView) feed.findViewById(R.id.rv_ugc_videos);
                // The view holder at position 0 must already be laid out. The started intent
                // carries the same UgcVideo object as video_data.
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
                Intent detail = shadowOf(screen.get()).getNextStartedActivity();
                assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
                assertSame(shown.get(0), detail.getSerializableExtra("video_data"));

                // A finished upload, as the upload core announces it, puts its video at the head.
                UgcVideo posted = VideoActionsTest.server("2003");
                // The event carries 3, one video and an empty UgcVideoInfo. The feed must put that
                // same object, not a copy, at index 0.
                UgcVideoEvent done = new UgcVideoEvent(3, Collections.singletonList(posted));
                done.setVideoInfo(new UgcVideoInfo());
                EventBus.getDefault().post(done);
                assertSame(posted, shown.get(0));

                // A pull down the list loads it again (one made while the list loads more only stops the spinner).
                StandIns.await(() -> !feed.getPresenter().isLoading());
                // The current head is kept so the test can tell afterwards that the list was
                // replaced, either emptied or headed by another object.
                final UgcVideo first = shown.get(0);
                final Replies loads = new Replies();
                UgcFeedLoader.getInstance().addObserver(loads);
                PullRefreshLayout pull = (PullRefreshLayout) feed.findViewById(R.id.pullRefreshLayout);
                long t = SystemClock.uptimeMillis();
                // One gesture: a down at y 10, moves every 30 px and 30 ms up to y 900, then an up
                // at y 900.
                pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
                for (int y = 30; y <= 900; y += 30) {
                    pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
                }
                pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
                StandIns.await(() -> loaded(loads, "pull"));
                StandIns.await(() -> shown.isEmpty() || shown.get(0) != first);

                // Scrolling to the end asks the server for more.
                loads.got.clear();
                list.scrollBy(0, 5000);
                StandIns.await(() -> loaded(loads, "scroll_to_bottom"));
                UgcFeedLoader.getInstance().removeObserver(loads);
            } finally {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Fast scroll: a row bound again within 200 ms keeps its new entry's icon, not the last uploader's avatar. */
    @Test
    public void reboundRowKeepsItsNewIcon() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.putBoolean("auto_play", true);
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                FeedListView feed = StandIns.tab(screen.get(), FeedListView.class);
                final List<UgcVideo> shown = feed.getPresenter().getAdapter().getItems();
                StandIns.await(() -> shown.size() >= 6);
                RecyclerView list = (RecyclerView) feed.findViewById(R.id.rv_ugc_videos);
                // With no item animator, notifyItemChanged rebinds the same view holder in place,
                // so the avatar view found below stays the row's view.
                list.setItemAnimator(null);
                UgcVideo operation = VideoActionsTest.server("2003");
                operation.type = "operation";
                final ImageView avatar = (ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_author_cover);
                // Waits for the first bind's avatar load to end, so only the loads started below
                // are in flight.
                StandIns.await(() -> ImageLoader.getInstance().getLoadingUriForView(avatar) == null);
                // The row is bound to a video whose uploader's avatar is not loaded yet, and at once to an operation entry.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                shown.set(0, shown.get(1));
                list.getAdapter().notifyItemChanged(0);
                // 50 ms of main-looper time passes between the binds, within the 200 ms window.
                // The 300 ms afterwards lets any delayed display run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                shown.set(0, operation);
                list.getAdapter().notifyItemChanged(0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                StandIns.await(() -> ImageLoader.getInstance().getLoadingUriForView(avatar) == null);
                // The same ImageView proves the holder was reused. Its drawable must be the
                // launcher icon, not a late avatar.
                assertSame(avatar, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_author_cover));
                assertEquals(R.drawable.ic_launcher, shadowOf(avatar.getDrawable()).getCreatedFromResId());
            } finally {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Load more: with more videos than a page holds, the end of the list brings the next page. */
    @Test
    public void endOfTheListLoadsTheNextPage() throws Exception {
        java.io.File data = java.io.File.createTempFile("feed", ".json");
        StringBuilder videos = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // Builds twelve videos by one uploader, ids v1 to v12 with create_time 1 to 12. They
            // are served by a second stub server started from a temp file.
            videos.append(i > 1 ? "," : "").append("{\"id\":\"v").append(i).append("\",\"uploader_uid\":\"1\",\"create_time\":").append(i).append('}');
        }
        java.nio.file.Files.write(data.toPath(), ("{\"users\":[{\"uid\":\"1\",\"nickname\":\"Kiran\"}],\"videos\":[" + videos + "]}").getBytes("UTF-8"));
        try (StandIns env = new StandIns(); stubserver.StubServers twelve = com.uc.vadda.ServerHost.startServers(data)) {
            AppConfig.putBoolean("auto_play", true);
            Replies loads = new Replies();
            UgcFeedLoader.getInstance().addObserver(loads);
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                FeedListView feed = StandIns.tab(screen.get(), FeedListView.class);
                StandIns.await(() -> feed.getPresenter().getAdapter().getItems().size() >= 10);
                ((RecyclerView) feed.findViewById(R.id.rv_ugc_videos)).scrollBy(0, 5000);
                StandIns.await(() -> loads.pages.size() >= 2);
                // The first page holds 10 videos and the next one starts v2, v1. So pages run
                // newest first by create_time: 12 down to 3, then 2 and 1.
                assertEquals(10, loads.pages.get(0).size());
                assertEquals("v2 v1", loads.pages.get(1).get(0).getId() + " " + loads.pages.get(1).get(1).getId());
            } finally {
                UgcFeedLoader.getInstance().removeObserver(loads);
                screen.pause().stop().destroy();
            }
        }
    }
}
