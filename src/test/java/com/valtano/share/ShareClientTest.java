/*
 * Drives a Facebook link share from end to end under Robolectric, and checks two edge cases: large
 * action numbers and an assist page whose action is gone. Each share test first initialises
 * ShareSdk with an OkHttpNetWork and waits on ServerHost for ShareSdk::availableSdkCongfig. It
 * then calls ShareClient.doFacebookShareLink with a listener that appends each callback to a list.
 * The test moves control along by hand: it idles the main looper so queued work runs, starts
 * ActService itself with the service intent the share produced, and builds the assist page from
 * that intent's seqNum through pageIntent. The recorded list is compared as one string, so both
 * the order and the count of callbacks are checked.
 */
package com.valtano.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.uc.vadda.ServerHost;
import com.valtano.share.action.ActService;
import com.valtano.share.bean.ShareParams;
import com.valtano.share.bean.UserInfo;
import com.valtano.share.core.ShareDispatcher;
import com.valtano.share.open.OnShareActionListener;
import com.valtano.share.open.ShareClient;
import com.valtano.share.open.ShareSdk;
import com.valtano.share.platform.page.PlatformAssistActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareClientTest {

    /** A link share goes through the dispatcher, ActService and the assist page to the Facebook app's feed dialog, and its result reaches the listener. */
    @Test
    public void sharesLinkThroughFacebookAppAndReportsSuccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager answers a query for this exact action, package and default
        // category with the ResolveInfo below, so a lookup of Facebook's platform activity finds
        // com.facebook.katana/ProxyActivity.
        Intent facebook = new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana")
                .addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.facebook.katana";
        info.activityInfo.name = "ProxyActivity";
        // This goes through addResolveInfo so that a ShareSdk Application kept from an earlier
        // test learns the Facebook app too.
        addResolveInfo(app, facebook, info);

        ShareSdk.sdkInitialize(app, new OkHttpNetWork(app));
        // Blocks until ShareSdk::availableSdkCongfig reports ready, so the share below runs with
        // the SDK configuration in place.
        ServerHost.waitFor(ShareSdk::availableSdkCongfig);
        final List<String> events = new ArrayList<>();
        ShareClient.doFacebookShareLink("Look at this", "http://127.0.0.1/cover.jpg", "http://127.0.0.1/v/42",
                new OnShareActionListener<ShareParams>() {
                    public ShareParams onPreShareAction(String platform, ShareParams params) { events.add("pre " + params.getLinkUrl()); return null; }
                    public void onPreAction(String platform, Object extra) { }
                    public void onSuccess(String platform, UserInfo user) { events.add("success " + platform); }
                    public void onFailed(String platform, int code, String msg) { events.add("failed " + code); }
                    public void onCancel(String platform) { events.add("cancel"); }
                });
        // Runs the main-thread work the share queued; the next assertion expects that work to have
        // started ActService.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedService returns the earliest service start not yet read, so this is the
        // first service the share asked for.
        Intent action = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, ActService.class), action.getComponent());
        // The shadow only records startService calls, so the test creates ActService itself and
        // hands it the same intent, with flags 0 and start id 1.
        Robolectric.buildService(ActService.class, action).create().startCommand(0, 1);
        // pageIntent copies the action's seqNum into platformKey, which ties the page to the
        // action just started; setup() takes the page through create, start and resume.
        ActivityController<PlatformAssistActivity> controller = Robolectric.buildActivity(PlatformAssistActivity.class, pageIntent(app, action)).setup();
        // Lets the page's queued work run, which is expected to start the Facebook activity
        // checked below.
        shadowOf(Looper.getMainLooper()).idle();

        Intent feed = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(feed);
        assertEquals("com.facebook.platform.action.request.FEED_DIALOG", feed.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
        assertEquals("000000000000000", feed.getStringExtra("com.facebook.platform.extra.APPLICATION_ID"));
        // The link and title passed to doFacebookShareLink arrive under LINK and TITLE; the cover
        // image URL is not asserted.
        Bundle args = feed.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("http://127.0.0.1/v/42", args.getString("LINK"));
        assertEquals("Look at this", args.getString("TITLE"));

        // A RESULT_OK reply whose result args carry completionGesture "post" is the case the
        // listener must see as success; the expected list below has success and no cancel entry.
        Bundle result = new Bundle();
        result.putString("completionGesture", "post");
        shadowOf(controller.get()).receiveResult(feed, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.platform.protocol.RESULT_ARGS", result));
        shadowOf(Looper.getMainLooper()).idle();

        // pre comes first and success second, with no failed or cancel entry; the platform name
        // reported is Facebook.
        assertEquals("[pre http://127.0.0.1/v/42, success Facebook]", events.toString());
        // The page finishes itself once the result has been handed on.
        assertTrue(controller.get().isFinishing());
    }

    /** From the 29th action on the action numbers pass 127: such a share still reaches its listener after a garbage collection. */
    @Test
    public void shareListenerOutlivesAGarbageCollection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShareSdk.sdkInitialize(app, new OkHttpNetWork(app));
        ServerHost.waitFor(ShareSdk::availableSdkCongfig);
        // Starts the dispatcher's static seqNumber at 128 by reflection, so this share gets a
        // number past 127 without running earlier shares first.
        ReflectionHelpers.setStaticField(ShareDispatcher.class, "seqNumber", 128);
        final List<String> events = new ArrayList<>();
        ShareClient.doFacebookShareLink("Look at this", "http://127.0.0.1/cover.jpg", "http://127.0.0.1/v/42",
                new OnShareActionListener<ShareParams>() {
                    public ShareParams onPreShareAction(String platform, ShareParams params) { events.add("pre " + params.getLinkUrl()); return null; }
                    public void onPreAction(String platform, Object extra) { }
                    public void onSuccess(String platform, UserInfo user) { }
                    public void onFailed(String platform, int code, String msg) { }
                    public void onCancel(String platform) { }
                });
        // The collection runs before the queued work, so a listener the share code held only
        // weakly would be gone by the time that work calls it.
        System.gc();
        shadowOf(Looper.getMainLooper()).idle();
        // Only pre is expected: the other callbacks record nothing, and no service or page is
        // driven in this test.
        assertEquals("[pre http://127.0.0.1/v/42]", events.toString());
    }

    /** An assist page whose action is gone (its process was restarted while Facebook was in front) closes on back. */
    @Test
    public void backClosesAnAssistPageWithoutItsAction() {
        Application app = RuntimeEnvironment.getApplication();
        // 999 matches no share started in this test, so the page stands for one whose action the
        // dispatcher does not hold.
        ActivityController<PlatformAssistActivity> controller = Robolectric.buildActivity(PlatformAssistActivity.class,
                pageIntent(app, new Intent().putExtra("seqNum", 999))).setup();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    /** The assist page of the action that ActService received, as PlatformAssistActivity.start builds it. */
    static Intent pageIntent(Application app, Intent action) {
        // A missing seqNum extra gives platformKey -1.
        return new Intent(app, PlatformAssistActivity.class).setAction("com.valtano.share.platform.openAssitPage")
                .putExtra("platformKey", action.getIntExtra("seqNum", -1));
    }

    /** ShareSdk keeps the Application of its first initialisation, so both package managers learn the app. */
    static void addResolveInfo(Application app, Intent intent, ResolveInfo info) {
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        // This is null before any sdkInitialize; in that case only the current Application's
        // manager is taught, and it is the Application the next initialisation keeps.
        if (ShareSdk.getApplicationContext() != null) {
            shadowOf(ShareSdk.getApplicationContext().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }
}
