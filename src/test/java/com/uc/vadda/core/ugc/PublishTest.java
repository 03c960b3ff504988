/*
 * Runs the whole publish path under Robolectric. startWithTake logs in, points the ugc and log
 * paths at app storage and brings up the upload service bound into the main process's services. It
 * then writes a video and a JPEG cover and describes them in a UgcVideoInfo. Each test hands that
 * take to UgcDraftService.saveUgcVideo and waits on EventBus events gathered by Published: either
 * the success event followed by the feed carrying the new id, or a failed state and a retry after
 * connectivity changes. stop unregisters the subscriber and tears the services down.
 */
package com.uc.vadda.core.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.lanreza.rainbow.UploadClient;
import com.lanreza.rainbow.service.UploadFileService;
import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.core.AppBootstrap;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.entity.event.UGCVideoUploadSuccessEvent;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.uploadhead.UploadHeaderView;
import com.uc.vadda.util.FileUtils;
import com.ucweb.vmate.task.Task;
import com.ucweb.vmate.task.UgcFeedLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    /**
     * EventBus subscriber whose lists the tests poll. onPublished and onState run on whichever
     * thread posts, since POSTING is EventBus's default mode.
     */
    public static class Published {
        final List<UGCVideoUploadSuccessEvent> events = new ArrayList<>();
        final List<UgcVideoInfo> failed = new ArrayList<>();
        /** The home screen's upload header and what it shows after each state change (after its own subscriber). */
        View header;
        final List<String> headerTexts = new ArrayList<>();

        @Subscribe
        public void onPublished(UGCVideoUploadSuccessEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onState(UgcVideoEvent event) {
            // Keeps only events whose code equals STATE_FAILED, one entry per failure report,
            // repeats included. The retry check counts on those repeats.
            if (event.getMsg() == UgcVideoInfo.STATE_FAILED) {
                failed.add(event.getVideoInfo());
            }
        }

        /**
         * MAIN delivery keeps the view read on the main thread. Priority -1 is below EventBus's
         * default of 0, which orders it after the header's handler for the same event.
         */
        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void onShown(UgcVideoEvent event) {
            // Null unless a test sets it, so the refusal test records no header texts.
            if (header != null) {
                headerTexts.add(StandIns.texts(header));
            }
        }
    }

    private final Published published = new Published();
    /**
     * One controller per test instance: it is created in startWithTake and destroyed in stop.
     */
    private final ServiceController<UploadFileService> upload = Robolectric.buildService(UploadFileService.class);

    /** Starts the upload service and the app's services as the two processes do, and gives a take to publish. */
    private UgcVideoInfo startWithTake(StandIns env) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        env.login("robot-asha");
        AppConfig.writeValue("gPathUgc", new File(app.getFilesDir(), "ugc").getPath() + File.separator);
        AppConfig.writeValue("gPathLog", new File(app.getFilesDir(), "log").getPath());
        // the upload process sets up its SDK; the system starts the service that the main process binds
        AppBootstrap.initUploadSdk(app, false);
        // Makes Robolectric answer bindService for UploadFileService with the binder of the
        // created service, so the client's bind connects within this one test process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UploadFileService.class), upload.create().get().onBind(null));
        // Releasing ServiceLocator and destroying UploadClient first drops whatever earlier state
        // remains, so init and initCore rebuild from the paths written above.
        ServiceLocator.release();
        UploadClient.destroy();
        // the main process: its services first, then the upload client binds
        ServiceLocator.init();
        AppBootstrap.initCore(app, false);
        // Runs whatever initCore posted to the main looper before any later step relies on it.
        shadowOf(Looper.getMainLooper()).idle();
        // Registered only after init, so the lists hold events from this test's publish steps.
        EventBus.getDefault().register(published);

        // where the editor writes its output
        String dir = ServiceLocator.get(UgcDraftService.class).getVideoDir();
        File video = new File(dir, "take.mp4");
        // The fixed seed gives the same 700000 bytes on every run.
        byte[] data = new byte[700000];
        new Random(7).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(data);
        }
        File cover = new File(dir, "take.jpg");
        // A 90 by 160 frame filled with one colour, saved as JPEG at quality 90, becomes the cover
        // file.
        Bitmap frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 120, 40));
        FileUtils.saveBitmap(Bitmap.CompressFormat.JPEG, 90, frame, cover.getPath());
        UgcVideoInfo info = new UgcVideoInfo();
        info.mFrom = "record";
        info.videoPath = video.getPath();
        info.coverImagePath = cover.getPath();
        info.title = "first take";
        info.topic = "#takes";
        info.duration = 5000;
        // uid and ticket are read back from what login wrote to AppConfig; the refusal test
        // overwrites ticket after this returns.
        info.uid = AppConfig.readValue("uid");
        info.ticket = AppConfig.readValue("ticket");
        return info;
    }

    @After
    public void stop() {
        // Runs even when a test fails. Otherwise the subscriber would stay on the default EventBus
        // and collect events from later tests.
        EventBus.getDefault().unregister(published);
        ServiceLocator.release();
        upload.destroy();
    }

    /**
     * A recorded video handed to UgcCoreImpl is uploaded, saved as a record and then shows in the feed;
     * meanwhile the home screen's upload header lays out its row, with its progress and at last its success.
     */
    @Test
    public void publishedVideoShowsInTheFeed() throws Exception {
        // setup drives the activity to resumed, so the header view set as its content below is
        // attached to a live window.
        ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        try (StandIns env = new StandIns()) {
            UgcVideoInfo take = startWithTake(env);
            published.header = new UploadHeaderView(home.get(), null);
            home.get().setContentView(published.header);
            ServiceLocator.get(UgcDraftService.class).saveUgcVideo(take);

            // Polls until the first success event arrives; its videoId is the id the feed must
            // list first.
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !published.events.isEmpty();
                }
            });
            String id = published.events.get(0).videoId;
            assertFalse(id.isEmpty());

            Replies replies = new Replies();
            // The observer is removed in finally, so a failed request leaves no listener on the
            // singleton loader.
            UgcFeedLoader.getInstance().addObserver(replies);
            try {
                UgcFeedLoader.getInstance().requestFeed(new Task("UGCVideoFeed", "pull"));
                replies.next();
            } finally {
                UgcFeedLoader.getInstance().removeObserver(replies);
            }
            UgcVideo first = replies.pages.get(0).get(0);
            assertEquals(id, first.getId());
            assertEquals("first take", first.getTitle());
            // Only the suffix is checked; whatever precedes _take.mp4 in the URL is not.
            assertTrue(first.getUrl(), first.getUrl().endsWith("_take.mp4"));

            // The title must appear followed by a | in some snapshot, and the last snapshot must
            // end with the success text.
            String shown = published.headerTexts.toString();
            assertTrue(shown, shown.contains(home.get().getString(R.string.ugc_feed_header_title) + "|"));
            assertTrue(shown, shown.endsWith("|" + home.get().getString(R.string.ugc_feed_header_success) + "]"));
        } finally {
            home.pause().stop().destroy();
        }
    }

    /**
     * When the server refuses the record (a stale ticket), the uploaded video is marked failed
     * and kept for a retry; when the network comes back, the connectivity receiver that
     * UgcCoreImpl registers has it sent again (refused again, its ticket still stale).
     */
    @Test
    public void refusedRecordLeavesTheVideoFailedUntilTheNetworkReturns() throws Exception {
        try (StandIns env = new StandIns()) {
            final UgcVideoInfo info = startWithTake(env);
            info.ticket = "stale";
            ServiceLocator.get(UgcDraftService.class).saveUgcVideo(info);

            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits on the very object that was saved; contains compares with
                    // UgcVideoInfo's equals.
                    return published.failed.contains(info);
                }
            });
            // The failed take is still listed by the draft service after the failure.
            assertTrue(ServiceLocator.get(UgcDraftService.class).getUgcVideos().contains(info));
            assertTrue(published.events.isEmpty());
            // The failure count so far; the retry is proven only by a failure beyond this count.
            final int failures = published.failed.size();

            // Reports no connection first and then Wi-Fi, so the receiver sees the network come
            // back.
            ServerHost.connect(null, 0);
            ServerHost.connect(ConnectivityManager.TYPE_WIFI, 0);
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    // Requires both a raised taskRetryTimes and a new failure entry, because the
                    // stale ticket makes the resend fail too.
                    return info.taskRetryTimes > 0 && published.failed.size() > failures;
                }
            });
            // the kept video would be sent again by the services of later tests
            UgcVideoInfoCache.getInstance().removeCached(info);
        }
    }
}
