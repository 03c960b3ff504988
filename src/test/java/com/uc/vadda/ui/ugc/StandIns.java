/*
 * Prepares each Robolectric test to run the app against local stub servers, and holds small
 * helpers the UI tests share. The constructor first clears static state left by earlier tests,
 * then starts the servers and signs out; close ends the session and stops the servers, so a test
 * holds one instance in try-with-resources. The static helpers wait on the looper, save a draft,
 * flatten the visible texts of a view tree, find a pager page and build a resumed lifecycle owner.
 */
package com.uc.vadda.ui.ugc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uc.base.push.tcp.TcpPushClient;
import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.ConnectivityReceiver;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.record.VideoRecordActivity;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** Test helper: starts the stand-in servers and points the app's settings at them. */
public final class StandIns implements Closeable {
    /**
     * Public so tests can build request URLs from servers.apiUrl().
     */
    public final StubServers servers;

    public StandIns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as on a device, unbinding the upload service does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // one connectivity receiver a process: the upload cores of earlier tests would hear this one's broadcasts
        Field receiver = ConnectivityReceiver.class.getDeclaredField("instance");
        receiver.setAccessible(true);
        receiver.set(null, null);
        // times kept from earlier tests, against a clock each test starts again: the recorders' buttons ignore a
        // tap within 800 ms of the last, and the push client waits 3 minutes after its last connection to open another
        Field lastClick = VideoRecordActivity.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        Field lastOpen = TcpPushClient.class.getDeclaredField("lastOpenTime");
        lastOpen.setAccessible(true);
        // lastOpenTime belongs to the client instance, unlike the static lastClickTime, so the
        // singleton is passed as the receiver.
        lastOpen.setLong(TcpPushClient.getInstance(), 0);
        servers = ServerHost.startServers();
        // the app's settings outlive a test: each starts signed out, before the home feed's auto-play
        LoginManager.clearUserSession();
        AppConfig.putBoolean("auto_play_video", false);
    }

    /** Signs in as the stand-in's robot account and keeps its uid and ticket where the app reads them. */
    public void login(String robotAccount) throws Exception {
        // The session is set by writing uid and ticket straight into AppConfig, without going
        // through LoginManager.
        org.json.JSONObject session = new org.json.JSONObject(
                ServerHost.post(servers.apiUrl() + "/v1/user/robotlogin", "robot_account=" + robotAccount));
        AppConfig.writeValue("uid", session.getString("uid"));
        AppConfig.writeValue("ticket", session.getString("ticket"));
    }

    /** Runs the main looper until done holds, while the requests' threads answer. */
    public static void await(Callable<Boolean> done) throws Exception {
        ServerHost.waitFor(done);
    }

    /** Saves a draft of a small clip in the app's cache, as the editor does; the caller removes it (UgcDraftService.removeDraft). */
    public static DraftVideoInfo saveDraft() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "draft.mp4");
        // The clip is 2048 zero bytes; every call writes the same file name, so the file of an
        // earlier draft is overwritten.
        Files.write(video.toPath(), new byte[2048]);
        DraftVideoInfo draft = new DraftVideoInfo();
        draft.path = video.getPath();
        ServiceLocator.get(UgcDraftService.class).saveDraft(draft);
        return draft;
    }

    /** The texts shown inside view, in layout order, each after a "|" (a word laid out 0 wide, as that of a hidden button, is not seen). */
    public static String texts(View view) {
        // A TextView counts only if it is shown, not empty, and either laid out with a width above
        // 0 or not laid out at all; a visible "Follow" button adds "|Follow". Children are then
        // visited depth first.
        String out = view instanceof TextView && view.isShown() && ((TextView) view).length() > 0
                && (view.getWidth() > 0 || !view.isLaidOut()) ? "|" + ((TextView) view).getText() : "";
        // The loop condition also ends the loop at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** The page of the main screen's home pager (vp_home) that is of this type. */
    public static <T extends View> T tab(Activity main, Class<T> type) {
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.vp_home);
        T page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The last matching child wins, so with two pages of one type the later one is
            // returned; null if none match.
            page = type.isInstance(pager.getChildAt(i)) ? type.cast(pager.getChildAt(i)) : page;
        }
        return page;
    }

    /** A lifecycle owner that is resumed, so LiveData observers get every value. */
    public static LifecycleOwner resumedOwner() {
        // The one-slot array lets the anonymous owner return a registry built after it, since the
        // registry's constructor needs the owner.
        final LifecycleRegistry[] registry = new LifecycleRegistry[1];
        LifecycleOwner owner = new LifecycleOwner() {
            public Lifecycle getLifecycle() {
                return registry[0];
            }
        };
        registry[0] = new LifecycleRegistry(owner);
        // LiveData delivers only to owners at least started, so marking RESUMED makes every value
        // reach observers.
        registry[0].markState(Lifecycle.State.RESUMED);
        return owner;
    }

    @Override
    public void close() {
        // the session login() kept ends with the servers that issued it
        LoginManager.clearUserSession();
        servers.close();
    }
}
