/*
 * Plants a saved recording state that points at a temporary clip, starts the stub servers and
 * MainActivity, then walks through the restore prompt, the drawer menu and the back key. The steps
 * must run in this order because each one reads the next started intent from the same Robolectric
 * queue. The clip is deleted in finally whether or not the assertions pass.
 */
package com.uc.vadda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.me.MeFragment;
import com.uc.vadda.ui.me.SettingsActivity;
import com.uc.vadda.ui.ugc.record.VideoRecordActivity;
import com.uc.vadda.util.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServers;

/** An interrupted recording is offered back, the drawer opens the settings, and back twice exits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void restorePromptDrawerAndBackTwice() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        // A non-empty file at the path the saved record_info JSON refers to.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        AppConfig.putBoolean("auto_play", true); // not the first run: the feed opens no video by itself
        // State 1 together with the clip list is what the prompt checked below offers to restore.
        SharedPrefsHelper.putInt("pre_key_record_state", 1);
        SharedPrefsHelper.putString("pre_key_record_info", "{\"clips\":[{\"path\":\"" + clip.getPath() + "\",\"duration\":1000}]}");
        try (StubServers servers = ServerHost.startServers()) {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            final MainActivity main = screen.get();
            // Waits until MeFragment is attached, so the drawer menu and the prompt exist before
            // they are used.
            ServerHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MeFragment.class.getSimpleName()) != null);

            // cancel on the prompt goes back to recording, keeping the saved state
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            ((AlertDialog) prompt).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            // Runs the main-looper tasks posted by the click, so the recording screen's start is
            // queued before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(VideoRecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Cancelling leaves the saved state at 1 instead of clearing it.
            assertEquals(1, SharedPrefsHelper.getInt("pre_key_record_state", 0));

            ListView menu = (ListView) main.findViewById(R.id.me_menu);
            // Item position 5 with id 5, with no row view, opens the settings.
            menu.performItemClick(null, 5, 5);
            assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            main.onBackPressed();
            // The first back only shows the exit_tip2 toast and leaves the activity running; the
            // second back finishes it.
            assertEquals(main.getString(R.string.exit_tip2), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            main.onBackPressed();
            assertTrue(main.isFinishing());
            screen.pause().stop().destroy();
        } finally {
            clip.delete();
        }
    }
}
