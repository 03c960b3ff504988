/*
 * Checks the video detail page's actions against the server in StandIns. Its helpers read server
 * state directly rather than through the page: server fetches one video, feed fetches the feed
 * list, and send posts a web form. open builds the detail page from the Intent a navigation call
 * starts on a live host, and the other detail page tests use it too. tap dispatches a touch at a
 * view's on-screen centre so that whatever lies on top is honoured, while pickFromMenu finds a
 * more-menu row by its string resource. Each action is followed by a wait on the server's state,
 * or on the page's.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.api.request.VideoDetailRequest;
import com.uc.vadda.api.request.VideoFeedRequest;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.record.VideoDoubleRecordActivity;
import com.uc.vadda.ui.ugc.topic.UGCWebViewActivity;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The detail page's follow (tapped where it shows), share, report, not interested, duet switch,
 * duet and delete reach the server and show on the page; comment takes the page to the comments.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {

    /** What the server holds now: the video, or null once it is gone. */
    public static UgcVideo server(String id) throws Exception {
        Replies replies = new Replies();
        // Any answer that is not a UgcVideo yields null, and the delete test relies on this to see
        // that the video is gone.
        Object video = replies.of(VideoDetailRequest.create(id, replies)).data;
        return video instanceof UgcVideo ? (UgcVideo) video : null;
    }

    private static List<UgcVideo> feed() throws Exception {
        Replies replies = new Replies();
        // Only the videos of the returned FeedState are kept. The not-interested check polls this
        // list until the video drops out.
        return ((FeedState) replies.of(VideoFeedRequest.create(0, "pull", 1, replies, "", "")).data).getVideos();
    }

    /** Sends the form fields as the page's form does and returns the server's answer page. */
    private static String send(String url, String fields) throws Exception {
        // The form URL's query is reused as the leading fields, so for ...?id=2002 and reason=Spam
        // the body is id=2002&reason=Spam. Without a '?', indexOf gives -1 and the whole URL
        // becomes the leading text.
        return ServerHost.post(url, url.substring(url.indexOf('?') + 1) + "&" + fields);
    }

    /** Opens the detail page the way the app's route does, from a page that is showing. */
    public static ActivityController<VideoDetailActivity> open(Runnable navigate) {
        // Navigation starts the activity from a showing page, so a host is set up first. Its
        // recorded Intent is then built into the real detail page, and the host is torn down.
        ActivityController<BaseFragmentActivity> host = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        navigate.run();
        // Only the next Intent started from the host is used, so navigate must start exactly the
        // detail page.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        host.pause().stop().destroy();
        return Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
    }

    /** A finger's tap where the page shows the view: it reaches whatever lies on top there. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is in window coordinates: a 100x60 view at [10, 40] is tapped at (60, 70).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching to the root view instead of the view itself lets whatever lies on top take
        // the touch, as a finger would.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void pickFromMenu(Activity page, int label) {
        // Each call opens a fresh menu, so its rows reflect the current state, such as which duet
        // switch is offered.
        page.findViewById(R.id.iv_more).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dlv);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than found among the list's children, so a
            // row counts even if the list has not laid it out.
            View row = menu.getAdapter().getView(i, null, menu);
            TextView text = (TextView) row.findViewById(R.id.videodetail_more_menuitem_text);
            if (page.getString(label).equals(text.getText().toString())) {
                menu.performItemClick(row, i, i);
                return;
            }
        }
        // A label missing from the menu fails the test instead of passing silently.
        fail(page.getString(label) + " is not in the menu");
    }

    @Test
    public void viewerFollowsSharesAndDropsAFeedVideo() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            UgcVideo video = null;
            // The last feed item with id 2002 is kept. If there is none, video stays null and the
            // next line fails.
            for (UgcVideo v : feed()) {
                video = "2002".equals(v.getId()) ? v : video;
            }
            // The video must come from the feed category before it is handed to
            // openVideoDetailByRefer.
            assertEquals("feed", video.getCategory());
            final UgcVideo picked = video;
            ActivityController<VideoDetailActivity> controller =
                    open(() -> NavigationUtils.openVideoDetailByRefer(picked, "UGCVideoFeed"));
            final VideoDetailActivity page = controller.get();
            try {
                final View follow = page.findViewById(R.id.ivFollow_right);
                // The follow button shows only after loading. Once the server records the follow,
                // the button must no longer be visible.
                StandIns.await(() -> follow.getVisibility() == View.VISIBLE);
                tap(follow);
                StandIns.await(() -> server("2002").getFollowFlag() == 1);
                assertTrue(follow.getVisibility() != View.VISIBLE);

                // with WhatsApp and Messenger installed the panel lists five platforms, in two rows
                for (String app : new String[] {"com.whatsapp", "com.facebook.orca"}) {
                    PackageInfo installed = new PackageInfo();
                    installed.packageName = app;
                    // Installing the two packages in the shadow package manager is what lets the
                    // share panel offer them.
                    shadowOf(page.getPackageManager()).installPackage(installed);
                }
                page.findViewById(R.id.share_layout_right).performClick();
                Dialog share = ShadowDialog.getLatestDialog();
                final RecyclerView platforms = (RecyclerView) share.findViewById(R.id.recyclerview1);
                StandIns.await(() -> platforms.getChildCount() > 0);
                assertTrue(StandIns.texts(platforms), StandIns.texts(platforms).contains("|More"));
                for (int i = 0; i < platforms.getChildCount(); i++) {
                    TextView item = (TextView) platforms.getChildAt(i).findViewById(R.id.tvShareName);
                    // Clicking this platform row is what counts a share, first on the page's
                    // counter and then on the server.
                    if ("Facebook".equals(item.getText().toString())) {
                        item.performClick();
                    }
                }
                final TextView shares = (TextView) page.findViewById(R.id.tv_video_share_right);
                StandIns.await(() -> "1".equals(shares.getText().toString()));
                StandIns.await(() -> "1".equals(server("2002").getShareNum()));

                // Comment takes the page down to the comments.
                final RecyclerView list = (RecyclerView) page.findViewById(R.id.video_detail_recyclerview_id);
                page.findViewById(R.id.comment_layout_right).performClick();
                // A positive scroll offset shows that the list has moved down to the comments.
                StandIns.await(() -> list.computeVerticalScrollOffset() > 0);
                // There the comment bar shows and takes a tap on its field.
                View input = page.findViewById(R.id.comment_edit);
                // The field starts without focus, so the focus asserted after the tap must come
                // from the touch.
                assertFalse(input.hasFocus());
                tap(input);
                assertTrue(input.hasFocus());

                // Report opens the server's report page for this video; its form sends the report.
                pickFromMenu(page, R.string.video_detail_more_report);
                // The report Intent is built into the web screen only long enough to read the URL
                // it loaded.
                Intent web = shadowOf(page).getNextStartedActivity();
                ActivityController<UGCWebViewActivity> report = Robolectric.buildActivity(UGCWebViewActivity.class, web).setup();
                String form = shadowOf((WebView) report.get().findViewById(R.id.wb_fb)).getLastLoadedUrl();
                report.pause().stop().destroy();
                assertEquals(env.servers.apiUrl() + "/report?id=2002", form);
                assertTrue(send(form, "reason=Spam").contains("Thank you"));

                pickFromMenu(page, R.string.ugc_feed_dislike);
                // The toast shows at once, while the feed is polled until 2002 disappears from it.
                assertEquals(page.getString(R.string.ugc_feed_dislike_toast), ShadowToast.getTextOfLatestToast());
                StandIns.await(() -> {
                    for (UgcVideo v : feed()) {
                        if ("2002".equals(v.getId())) {
                            return false;
                        }
                    }
                    return true;
                });
            } finally {
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void uploaderSwitchesDuetAndDeletesOwnVideo() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            ActivityController<VideoDetailActivity> controller =
                    open(() -> NavigationUtils.openVideoDetailById("2001", "UGCVideoPersonal"));
            final VideoDetailActivity page = controller.get();
            try {
                // the menu opens once the video is bound, which hides the author area on one's own video
                StandIns.await(() -> page.findViewById(R.id.iv_more).isShown()
                        && page.findViewById(R.id.author_layout_right).getVisibility() == View.GONE);
                pickFromMenu(page, R.string.video_detail_more_duet_on);
                // Each switch is confirmed on the server before the menu is opened again, because
                // the opposite switch is offered only after the change.
                StandIns.await(() -> server("2001").mergeStatus == 2);
                // The menu now offers the switch the other way.
                pickFromMenu(page, R.string.video_detail_more_duet_off);
                StandIns.await(() -> server("2001").mergeStatus == 1);

                // Duet downloads the video into the draft folder and hands it to duet recording.
                page.findViewById(R.id.duet_layout_right).performClick();
                // The recording screen starts only after the download, so the Intent is polled for
                // and stored in an array the lambda can write.
                final Intent[] next = new Intent[1];
                StandIns.await(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
                assertEquals(VideoDoubleRecordActivity.class.getName(), next[0].getComponent().getClassName());
                assertEquals("2001", next[0].getStringExtra("extra_merge_id"));
                // The file at extra_merge_path must match the server's 2001.mp4 byte for byte;
                // that file is read from a path relative to the working directory.
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/2001.mp4")),
                        Files.readAllBytes(Paths.get(next[0].getStringExtra("extra_merge_path"))));

                pickFromMenu(page, R.string.video_detail_more_delete);
                AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
                // Confirming the delete closes the page, after which server returns null for 2001.
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                StandIns.await(page::isFinishing);
                assertNull(server("2001"));
            } finally {
                controller.pause().stop().destroy();
            }
        }
    }
}
