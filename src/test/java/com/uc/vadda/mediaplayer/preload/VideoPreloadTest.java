package com.uc.vadda.mediaplayer.preload;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.UCMobile.Apollo.MediaPreload;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** J22: on Wi-Fi, with the server's video_preload config at variant 1, the home feed's load preloads the videos from the first one shown. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreloadTest {

    @Test
    public void homeFeedLoadPreloadsTheNextVideosOnWifi() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.putBoolean("auto_play", true); // not the first run: no video opens by itself
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // the remote configs an earlier start fetched and saved
            OperateManager.getInstance().fetchRemoteConfigs();
            StandIns.await(() -> !SharedPrefsHelper.getString("operate_res_code_list", "").isEmpty());
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                final List<UgcVideo> shown = StandIns.tab(screen.get(), FeedListView.class).getPresenter().getAdapter().getItems();
                StandIns.await(() -> shown.size() >= 6 && MediaPreload.GetCached(shown.get(3).getUrl()) != null);
                for (UgcVideo video : shown.subList(0, 4)) {
                    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files", video.getId() + ".mp4")),
                            MediaPreload.GetCached(video.getUrl()));
                }
            } finally {
                screen.pause().stop().destroy();
            }
        }
    }
}
