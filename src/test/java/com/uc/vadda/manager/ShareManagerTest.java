/*
 * Drives the video share flow under Robolectric. A WhatsApp package and a plain-text SEND handler
 * are registered on the shadow package manager. The panel that UGCVideoShareHelper.share shows is
 * then picked up as the latest dialog, and clicks on its rows produce started intents that the
 * tests inspect. The saved platform order is wiped before the panel is built, because it decides
 * row order and would otherwise carry over between tests. Each test runs inside a StandIns scope
 * that is closed at the end, and each activity is torn down through its controller.
 */
package com.uc.vadda.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoActionsTest;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.action.UGCVideoShareHelper;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    /**
     * The detail share panel lists WhatsApp once it is installed, its link choice sends the
     * WhatsApp link to that app, and the share is counted on the server; the upload panel opens
     * with its link/file choice folded.
     */
    @Test
    public void sharesVideoLinkToWhatsAppAndReportsIt() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            Activity activity = controller.get();
            PackageInfo whatsapp = new PackageInfo();
            whatsapp.packageName = "com.whatsapp";
            whatsapp.applicationInfo = new ApplicationInfo();
            whatsapp.applicationInfo.packageName = "com.whatsapp";
            // installPackage makes the package manager report com.whatsapp as present, which is
            // what puts WhatsApp among the panel's rows.
            shadowOf(activity.getPackageManager()).installPackage(whatsapp);
            ResolveInfo send = new ResolveInfo();
            send.activityInfo = new ActivityInfo();
            send.activityInfo.packageName = "com.whatsapp";
            send.activityInfo.name = "ContactPicker";
            // Registers ContactPicker as the activity that answers a plain-text SEND aimed at
            // com.whatsapp, so the link share has a handler to resolve to.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp"), send);
            UgcVideo video = VideoActionsTest.server("2002");
            // platforms shared to in earlier tests would be listed first
            Field order = ShareManager.class.getDeclaredField("platformOrder");
            order.setAccessible(true);
            // The null receiver works only because platformOrder is static; the stored
            // share_platform_order is emptied as well, so neither the cache nor storage can hand
            // over an order from an earlier test.
            order.set(null, null);
            AppConfig.writeValue("share_platform_order", "");

            UGCVideoShareHelper.share(activity, video, "detail", "UGCVideoDetail", "bottom");
            // Runs the main-thread work posted by share, so the panel is showing before
            // getLatestDialog is asked for it.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog panel = ShadowDialog.getLatestDialog();
            RecyclerView platforms = (RecyclerView) panel.findViewById(R.id.recyclerview1);
            // getChildCount counts only the rows laid out in the RecyclerView, not the adapter's
            // items; the upload panel check further down uses getItemCount instead.
            assertEquals(4, platforms.getChildCount());
            for (int i = 0; i < platforms.getChildCount(); i++) {
                // As the expected strings show, StandIns.texts prefixes every text with "|", so a
                // row whose only label is WhatsApp reads "|WhatsApp"; matching by label makes the
                // click independent of row order.
                if (StandIns.texts(platforms.getChildAt(i)).equals("|WhatsApp")) {
                    platforms.getChildAt(i).findViewById(R.id.tvShareName).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Dialog chooser = ShadowDialog.getLatestDialog();
            // Picking WhatsApp does not share at once: a second dialog first asks for a link or
            // the video file, and the link choice is clicked next.
            assertEquals("|Share link|Share video file|Cancel", StandIns.texts(chooser.getWindow().getDecorView()));
            chooser.findViewById(R.id.tvShareByLink).performClick();

            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.whatsapp", sent.getPackage());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The link carries ref=wa here, where the Facebook test below expects ref=fb, so the
            // ref value depends on the platform picked.
            assertEquals("Ravi " + env.servers.apiUrl() + "/share/video?id=2002&la=en&ref=wa&sharetype=1 Golgappe at the corner #food",
                    sent.getStringExtra(Intent.EXTRA_TEXT));
            // The count is read from the copy fetched before the share and compared with a fresh
            // server copy until it is one higher, because the report reaches the server
            // asynchronously.
            final int before = Integer.parseInt(video.getShareNum());
            StandIns.await(() -> Integer.parseInt(VideoActionsTest.server("2002").getShareNum()) == before + 1);

            // showUploadShareDialog(false) opens the upload panel; its link/file row
            // (llShareTypeChoose) must start GONE while the platform list still holds 4 items.
            new ShareManager(activity, ShareManager.ShareTarget.ugc_video, "ugc_upload_video", video).showUploadShareDialog(false);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog upload = ShadowDialog.getLatestDialog();
            assertTrue(upload.isShowing());
            assertEquals(View.GONE, upload.findViewById(R.id.llShareTypeChoose).getVisibility());
            assertEquals(4, ((RecyclerView) upload.findViewById(R.id.recyclerview1)).getAdapter().getItemCount());
            upload.dismiss();
            controller.pause().stop().destroy();
        }
    }

    /** Without the Facebook app, the detail panel's Facebook opens the web sharer with the video's link alone. */
    @Test
    public void facebookWithoutTheAppOpensTheSharerWithTheLink() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            Activity activity = controller.get();
            // No Facebook package is installed and the platform order is not reset here; the row
            // is found by its label, so its position does not matter.
            UGCVideoShareHelper.share(activity, VideoActionsTest.server("2002"), "detail", "UGCVideoDetail", "bottom");
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView platforms = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview1);
            for (int i = 0; i < platforms.getChildCount(); i++) {
                if (StandIns.texts(platforms.getChildAt(i)).equals("|Facebook")) {
                    platforms.getChildAt(i).findViewById(R.id.tvShareName).performClick();
                }
            }
            // No looper idle comes between the click and this read, so the sharer intent is
            // started directly by the click.
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // The whole video link, ref=fb included, is URL-encoded as UTF-8 into the sharer's u
            // parameter and is the only thing passed.
            assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(env.servers.apiUrl()
                    + "/share/video?id=2002&la=en&ref=fb&sharetype=1", "UTF-8"), sent.getDataString());
            controller.pause().stop().destroy();
        }
    }
}
