/*
 * Exercises SettingsActivity and the screens it opens, most tests against stub servers closed by
 * try-with-resources. Each test clicks views by id and reads the result from Robolectric shadows
 * (the started intent, the latest dialog, the latest toast), from AppConfig or from the server
 * itself. Two helpers are shared: serversOffering writes a temporary copy of the default stub data
 * whose update entry has version 99.0.0 and serves a files/app.apk, and acceptUpdate opens the
 * settings, checks for an update, accepts the offered dialog and returns the intent the activity
 * started. MeFragmentTest also uses serversOffering.
 */
package com.uc.vadda.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.manager.login.LoginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Cleaning the cache empties the cache folders; logging out after the confirm ends the session; feedback shows the server's feedback page, and the older feedback form sends only with a type and a description; a manual update check asks the server (and reports the device the server asks for); an accepted update is downloaded and installed, or opens the store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void cleanCacheDeletesTheCachedFiles() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Points gPathCache into the test app's files folder, so any path it names stays inside
        // the test's own storage.
        AppConfig.writeValue("gPathCache", new File(host.getFilesDir(), "trans").getPath());
        File cached = new File(host.getCacheDir(), "image.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2048 bytes in the cache folder, so there is a non-zero size to show before cleaning.
            out.write(new byte[2048]);
        }
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView size = controller.get().findViewById(R.id.me_settings_clean_cache_size);
        // The cache size is filled in after setup, so the test polls for non-empty text.
        ServerHost.waitFor(() -> size.getText().length() > 0);

        controller.get().findViewById(R.id.me_settings_clean_cache_container).performClick();
        // Deletion has finished by the time the click returns, and the size label is emptied.
        assertFalse(cached.exists());
        assertEquals("", size.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void logoutAfterConfirmEndsTheSession() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            LoginManager.loginWithAccount(host, "guest", "test", null, null);
            ServerHost.waitFor(LoginManager::isLoggedIn);

            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            controller.get().findViewById(R.id.btn_logout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ServerHost.waitFor(() -> !LoginManager.isLoggedIn());
            // After the session ends, the settings screen finishes itself.
            assertTrue(controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void feedbackShowsTheServersFeedbackPage() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings.get().findViewById(R.id.me_settings_feedback_container).performClick();
            Intent next = shadowOf(settings.get()).getNextStartedActivity();
            ActivityController<FeedbackNewActivity> feedback = Robolectric.buildActivity(FeedbackNewActivity.class, next).setup();
            String page = shadowOf((WebView) feedback.get().findViewById(R.id.wb_fb)).getLastLoadedUrl();
            // The URL is passed as the assertion message, so a failure shows which page was
            // loaded.
            assertTrue(page, page.startsWith(servers.apiUrl() + "/feedback?"));
            // Fetches the page for real, proving the stub server answers it with 200.
            HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            assertEquals(200, c.getResponseCode());
            feedback.pause().stop().destroy();
            settings.pause().stop().destroy();
        }
    }

    @Test
    public void feedbackFormSendsOnlyWithATypeAndADescriptionThenCloses() {
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity form = screen.get();
        View send = form.findViewById(R.id.feedback_submit);
        EditText description = (EditText) form.findViewById(R.id.feedback_description);
        description.setText("The feed stops");
        // A description without a chosen type keeps send disabled.
        assertFalse(send.isEnabled());
        ((RadioButton) form.findViewById(R.id.feedback_type_suggestion)).setChecked(true);
        assertTrue(send.isEnabled());
        description.setText("  ");
        // Blank text counts as no description, so whitespace alone disables send again.
        assertFalse(send.isEnabled());

        description.setText("The feed stops");
        send.performClick();
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.settings_feedback_submit_content), shadowOf(thanks).getMessage().toString());
        thanks.dismiss();
        // Runs the tasks posted by the dismiss, after which the form is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void checkUpdateTellsTheAppIsLatestOrOffersTheNewerOne() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            // Emptied first, so the "1" awaited below can only come from this check.
            AppConfig.writeValue("is_new", "");
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings.get().findViewById(R.id.me_settings_check_update_container).performClick();
            String latest = settings.get().getString(R.string.update_latest);
            // The default stub data offers no newer version, so the check ends with the
            // update_latest toast.
            ServerHost.waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
            // the server did not know this phone: the check sent the device report (/v1/setup), whose answer marks it new
            ServerHost.waitFor(() -> "1".equals(AppConfig.readValue("is_new")));
            settings.pause().stop().destroy();
        }

        // a server that has a newer version offers it
        try (StubServers servers = serversOffering(new JSONObject().put("content", "Faster feeds"))) {
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings.get().findViewById(R.id.me_settings_check_update_container).performClick();
            // A showing dialog is the offer of the newer version.
            ServerHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            settings.pause().stop().destroy();
        }
    }

    @Test
    public void checkUpdateComparesVersionsByNumberNotByText() throws Exception {
        String appver = AppConfig.readValue("appver");
        try (StubServers servers = serversOffering(new JSONObject())) {
            // Compared by number, 100.0 is newer than 99.0.0; compared as text, '1' comes before
            // '9', so 100.0 would count as older and the newer 99.0.0 would be offered.
            AppConfig.writeValue("appver", "100.0"); // newer than the offered 99.0.0, though it sorts first as text
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings.get().findViewById(R.id.me_settings_check_update_container).performClick();
            String latest = settings.get().getString(R.string.update_latest);
            ServerHost.waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
            settings.pause().stop().destroy();
        } finally {
            // Puts back the version read before the test.
            AppConfig.writeValue("appver", appver);
        }
    }

    /** Starts the stand-in servers on the sample data with this newer version as its update; its files hold app.apk. */
    static StubServers serversOffering(JSONObject update) throws Exception {
        // A fresh temporary folder per call, so concurrent or repeated server sets do not share
        // files.
        File dir = Files.createTempDirectory("update").toFile();
        new File(dir, "files").mkdir();
        Files.write(new File(dir, "files/app.apk").toPath(), "pretend apk".getBytes("UTF-8"));
        // The default stub data is copied and changed, never the file at DEFAULT_DATA.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServers.DEFAULT_DATA)), "UTF-8"));
        // Also adds appver 99.0.0 to the caller's own JSONObject, which put returns.
        data.put("update", update.put("appver", "99.0.0"));
        File dataFile = new File(dir, "data.json");
        Files.write(dataFile.toPath(), data.toString().getBytes("UTF-8"));
        // The caller owns the returned servers and must close them.
        return ServerHost.startServers(dataFile);
    }

    /** Accepts the update that a server with this update entry offers; returns what the app opened. */
    private static Intent acceptUpdate(JSONObject update) throws Exception {
        // The download URL targets the files/app.apk that serversOffering writes.
        try (StubServers servers = serversOffering(update.put("url", "{{api}}/files/app.apk"))) {
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings.get().findViewById(R.id.me_settings_check_update_container).performClick();
            ServerHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_first_line_yes_button).performClick();
            // peek leaves the intent queued, so the get after teardown still returns it.
            ServerHost.waitFor(() -> shadowOf(settings.get()).peekNextStartedActivity() != null);
            settings.pause().stop().destroy();
            // The shadow keeps its started-intent queue after destroy, so it can be read here.
            return shadowOf(settings.get()).getNextStartedActivity();
        }
    }

    @Test
    public void acceptedUpdateInstallsTheCheckedApkOrOpensTheStore() throws Exception {
        // Reports external storage as mounted for the APK download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The MD5 of the same text serversOffering writes into app.apk, so the downloaded file
        // passes the check.
        Intent install = acceptUpdate(new JSONObject().put("md5", com.uc.vadda.util.MD5Utils.md5("pretend apk")));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at a file that exists on disk.
        assertTrue(new File(install.getData().getPath()).isFile());

        // With gp_switch "1" the app opens the store instead of downloading; the market URL given
        // comes back as the https Play Store address with the same id.
        Intent store = acceptUpdate(new JSONObject().put("gp_switch", "1").put("gp_url", "market://details?id=com.uc.vadda"));
        assertEquals("https://play.google.com/store/apps/details?id=com.uc.vadda", store.getDataString());
    }
}
