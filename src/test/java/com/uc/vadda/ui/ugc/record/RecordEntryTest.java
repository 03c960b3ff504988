package com.uc.vadda.ui.ugc.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.core.ugc.UgcVideoInfoCache;
import com.uc.vadda.core.ugc.VideoInfo;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.edit.LFVideoEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J33 and J36: the home screen's record button opens the recorder, a take opens the editor, and its post goes to the upload queue. */
@RunWith(RobolectricTestRunner.class)
public class RecordEntryTest {

    @Test
    public void recordButtonLeadsThroughRecorderAndEditorToAPost() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            View record = home.get().findViewById(R.id.ivRecord);
            if (record.getVisibility() != View.VISIBLE) {
                record = home.get().findViewById(R.id.ivNavRecord);
            }
            record.performClick();
            Intent open = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(VideoRecordActivity.class.getName(), open.getComponent().getClassName());
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class, open).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(recorder.get().findViewById(R.id.record_next) != null);

            File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.mp4");
            try (FileOutputStream out = new FileOutputStream(take)) {
                out.write(new byte[4096]);
            }
            NavigationUtils.openVideoEdit(recorder.get(), new VideoInfo(take.getPath(), true, "", false, -1, 0,
                    null, null, null, null, 0, "0", null, "1", "1", null), "record", 1, "home_btm");
            Intent edit = shadowOf(recorder.get()).getNextStartedActivity();
            final ActivityController<LFVideoEditActivity> editor = Robolectric.buildActivity(LFVideoEditActivity.class, edit).setup();
            shadowOf(Looper.getMainLooper()).idle();
            env.login("robot-asha");
            editor.get().findViewById(R.id.ugc_edit_post).performClick();
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return editor.get().isFinishing();
                }
            });
            final List<UgcVideoInfo> posted = new ArrayList<>();
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    posted.addAll(UgcVideoInfoCache.getInstance().getTempForCurrentUser());
                    posted.addAll(UgcVideoInfoCache.getInstance().getCachedForCurrentUser());
                    return !posted.isEmpty();
                }
            });
            assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
            assertEquals("record", posted.get(0).mFrom);
            assertTrue(new File(posted.get(0).videoPath).length() > take.length());
            // the queued post would be sent again by the services of later tests
            UgcVideoInfoCache.getInstance().removeTemp(posted.get(0));
            UgcVideoInfoCache.getInstance().removeCached(posted.get(0));
            editor.pause().stop().destroy();
            recorder.pause().stop().destroy();
            home.pause().stop().destroy();
        } finally {
            // the session, and the home feed's auto-play mark, would outlive the test in the app's settings
            LoginManager.clearUserSession();
            AppConfig.putBoolean("auto_play_video", false);
        }
    }
}
