package com.ucweb.vmate.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The following tab shows only the videos of the people the signed-in user follows. */
@RunWith(RobolectricTestRunner.class)
public class FollowTabTest {

    @Test
    public void followingTabHoldsFollowedUploaders() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            AppConfig.putBoolean("auto_play", true); // not the first run: no video opens by itself
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                final MainFollowView tab = StandIns.tab(screen.get(), MainFollowView.class);
                ((ViewPager) tab.getParent()).setCurrentItem(0); // a swipe over to the first tab
                final List<UgcVideo> shown = tab.getPresenter().getAdapter().getItems();
                StandIns.await(() -> !shown.isEmpty() && !StandIns.texts(tab).isEmpty());
                for (UgcVideo video : shown) {
                    // Meera follows Asha (1001) only.
                    assertEquals("1001", video.getUploaderUid());
                }
                // Its rows lay out and show when each video was posted.
                assertTrue(StandIns.texts(tab), StandIns.texts(tab).contains(" ago"));
            } finally {
                screen.pause().stop().destroy();
            }
        }
    }

    /** The tab's first load reports its request time on the follow channel. */
    @Test
    public void firstLoadReportsItsRequestTime() throws Exception {
        Object mainSink = ReflectionHelpers.getField(Analytics.getInstance(), "sink");
        final List<String> events = new CopyOnWriteArrayList<>();
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            AppConfig.putBoolean("auto_play", true);
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                // after MainActivity has set up its own sink
                ReflectionHelpers.setField(Analytics.getInstance(), "sink", (Analytics.LogSink) fields -> events.add(fields.toString()));
                MainFollowView tab = StandIns.tab(screen.get(), MainFollowView.class);
                ((ViewPager) tab.getParent()).setCurrentItem(0);
                StandIns.await(() -> events.stream().anyMatch(e -> e.startsWith("[ugc_feed_data_request,")
                        && e.contains(", channel, follow,") && e.contains(", request_way, normal,")));
            } finally {
                screen.pause().stop().destroy();
            }
        } finally {
            ReflectionHelpers.setField(Analytics.getInstance(), "sink", mainSink);
        }
    }
}
