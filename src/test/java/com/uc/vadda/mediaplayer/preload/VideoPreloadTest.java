/*
 * Sets Wi-Fi as the connection, fetches and saves the remote operate configs, then opens
 * MainActivity. It reads by reflection the pending URL list of the preloader behind
 * PreloadTaskManager, waits for at least four URLs, and checks that each one belongs to a video in
 * the home feed's adapter.
 */
package com.uc.vadda.mediaplayer.preload;

import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.uc.vadda.ServerHost;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.SharedPrefsHelper;
import com.ucweb.vmate.feed.FeedListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** On Wi-Fi, with the server's video_preload config at variant 1, the home feed's load preloads the videos from the first one shown. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreloadTest {

    @Test
    public void homeFeedLoadPreloadsTheNextVideosOnWifi() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.putBoolean("auto_play", true); // not the first run: no video opens by itself
            // The connection is reported as Wi-Fi, the case in which the feed load is expected to
            // preload.
            ServerHost.connect(ConnectivityManager.TYPE_WIFI, 0);
            // the remote configs an earlier start fetched and saved
            OperateManager.getInstance().fetchRemoteConfigs();
            // The feed must not be built until the fetched res codes are saved, or it would read
            // the configs before they exist.
            StandIns.await(() -> !SharedPrefsHelper.getString("operate_res_code_list", "").isEmpty());
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                // The feed tab's adapter items are the videos shown; their URLs are the only ones
                // allowed among the preloads.
                final List<UgcVideo> shown = StandIns.tab(screen.get(), FeedListView.class).getPresenter().getAdapter().getItems();
                // the URLs the app has handed to the player's preloader
                Field manager = PreloadTaskManager.class.getDeclaredField("preloadManager");
                Field pending = PreloadManager.class.getDeclaredField("pendingUrls");
                manager.setAccessible(true);
                pending.setAccessible(true);
                // Reaches the private pendingUrls of the PreloadManager held by the
                // PreloadTaskManager singleton, since neither list is exposed.
                final List<?> preloaded = (List<?>) pending.get(manager.get(PreloadTaskManager.getInstance()));
                // Preloads are queued asynchronously after the feed loads, so the test waits until
                // at least four URLs are pending.
                StandIns.await(() -> preloaded.size() >= 4);
                List<String> urls = new ArrayList<>();
                for (UgcVideo video : shown) {
                    urls.add(video.getUrl());
                }
                // containsAll checks only that every preloaded URL belongs to a shown video, not
                // their order; on failure the message prints the pending list.
                assertTrue(preloaded.toString(), urls.containsAll(preloaded));
            } finally {
                // The activity is destroyed in finally, so a failed wait or assertion still tears
                // it down.
                screen.pause().stop().destroy();
            }
        }
    }
}
