/*
 * Exercises ProfileEditActivity against stub servers. Each test signs in, either as a new guest or
 * as a robot account with a stored birthday, builds the activity and drives its views and dialogs
 * as a user would, then checks what the server or the saved session holds. Dialogs are reached
 * through ShadowDialog.getLatestDialog, so each step must open its dialog before the next lookup.
 * Saving ends with the activity finishing, so tests wait for isFinishing before reading results.
 * AppConfig values and the login session are global, so tests clear the session at their end and
 * put back settings they changed.
 */
package com.uc.vadda.ui.me.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.me.profile.crop.CropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/** Name, gender, bio, birthday and hometown are sent to the server and read back from it; a picked photo is cropped and uploaded as the avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    private static void confirm() {
        // The cast throws ClassCastException if the latest dialog is of another kind; call this
        // only once the dialog to confirm is showing, or a later dialog is confirmed instead.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editedProfileIsSavedOnTheServer() throws Exception {
        // The servers are started directly rather than through StandIns, so none of the static
        // resets StandIns makes happen here.
        try (StubServers servers = ServerHost.startServers()) {
            // A bare host Activity gives the context the login call needs.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // Clearing first means isLoggedIn below turns true only for this login.
            LoginManager.clearUserSession();
            LoginManager.loginWithAccount(host, "guest", "test", null, null);
            ServerHost.waitFor(LoginManager::isLoggedIn);
            // The previous location is kept and written back at the end, because AppConfig
            // outlives the test.
            String location = AppConfig.readValue("location");
            AppConfig.writeValue("location", "IN");

            ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class).setup();
            ProfileEditActivity edit = controller.get();
            ((EditText) edit.findViewById(R.id.name_edit)).setText("Kiran");
            ((EditText) edit.findViewById(R.id.profile_edit)).setText("Dancer");
            edit.findViewById(R.id.sexual).performClick();
            // The female option is picked; the server later reports it as gender "2".
            ShadowDialog.getLatestDialog().findViewById(R.id.pick_female).performClick();
            edit.findViewById(R.id.birth).performClick();
            // The date picker is the first child of the dialog's custom view. DatePicker months
            // count from 0, so updateDate(2001, 2, 4) is 4 March 2001, read back as "04 , Mar ,
            // 2001".
            ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
            ((DatePicker) custom.getChildAt(0)).updateDate(2001, 2, 4);
            confirm();
            edit.findViewById(R.id.hometown).performClick();
            // The wait needs the dialog to be both an AlertDialog and showing: the date dialog was
            // also an AlertDialog but is already dismissed, so the wait does not end on it.
            ServerHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            // Nothing is picked before confirming, so the dialog's initial choice is saved; the
            // assertions expect city id "707" in "Delhi".
            confirm();
            edit.findViewById(R.id.save).performClick();
            // The save completes by finishing the activity, so the wait ends only after that.
            ServerHost.waitFor(edit::isFinishing);
            controller.pause().stop().destroy();

            // Forget the local copy and read the profile back from the server.
            AppConfig.writeValue("nickname", "");
            AppConfig.writeValue("city_id", "");
            // The wait ends once the refreshed nickname is "Kiran", which can only come from the
            // server after the local copy was blanked.
            LoginManager.refreshUserInfo();
            ServerHost.waitFor(() -> "Kiran".equals(AppConfig.readValue("nickname")));
            User user = LoginManager.getCurrentUser();
            assertEquals("2", user.getGender());
            assertEquals("Dancer", user.getBiography());
            assertEquals("04 , Mar , 2001", user.birthday);
            assertEquals("707", user.cityId);
            assertEquals("Delhi", user.provinceName);
            // The previous location is written back and the session cleared, so later tests start
            // from them.
            AppConfig.writeValue("location", location);
            LoginManager.clearUserSession();
        }
    }

    /** Saving a new name for a profile without a gender leaves it without one. */
    @Test
    public void profileWithoutGenderStaysWithout() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            LoginManager.clearUserSession();
            LoginManager.loginWithAccount(host, "guest", "test", null, null);
            ServerHost.waitFor(LoginManager::isLoggedIn);
            ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class).setup();
            ProfileEditActivity edit = controller.get();
            ((EditText) edit.findViewById(R.id.name_edit)).setText("Kiran");
            // Only the name changes, and the new guest never chose a gender.
            edit.findViewById(R.id.save).performClick();
            ServerHost.waitFor(edit::isFinishing);
            controller.pause().stop().destroy();
            // The saved gender must stay an empty string rather than take a default value.
            assertEquals("", LoginManager.getCurrentUser().getGender());
            LoginManager.clearUserSession();
        }
    }

    /** The birthday picker opens on the birthday the server holds. */
    @Test
    public void birthdayPickerOpensOnTheStoredBirthday() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            LoginManager.clearUserSession();
            // A robot account, unlike a fresh guest, has a birthday already stored on the server.
            LoginManager.loginRobotAccount(host, "robot", "test", null, null, "robot-asha");
            ServerHost.waitFor(LoginManager::isLoggedIn);
            ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class).setup();
            controller.get().findViewById(R.id.birth).performClick();
            DatePicker picker = (DatePicker) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
            // getMonth counts from 0, so "1998 3 12" is 12 April 1998.
            assertEquals("1998 3 12", picker.getYear() + " " + picker.getMonth() + " " + picker.getDayOfMonth());
            controller.pause().stop().destroy();
            LoginManager.clearUserSession();
        }
    }

    @Test
    public void croppedAvatarIsUploaded() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            LoginManager.clearUserSession();
            LoginManager.loginWithAccount(host, "guest", "test", null, null);
            ServerHost.waitFor(LoginManager::isLoggedIn);
            String before = AppConfig.readValue("avatar_url");
            // A blank 300 by 200 PNG in the app's files directory is offered as the picked photo.
            File photo = new File(host.getFilesDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class).setup();
            ProfileEditActivity edit = controller.get();
            edit.findViewById(R.id.iv_user_header).performClick();
            ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dlv);
            options.performItemClick(null, 0, 0); // from the gallery
            // The gallery intent is not resolved; the test answers it directly with a file Uri, as
            // a picker would.
            Intent pick = shadowOf(edit).getNextStartedActivity();
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // That result makes the edit screen start CropActivity; its Intent builds the crop
            // screen unchanged.
            Intent cropping = shadowOf(edit).getNextStartedActivity();
            CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropping).setup().get();
            crop.findViewById(R.id.btnCropSubmit).performClick();
            ServerHost.waitFor(crop::isFinishing);
            // The crop must end with RESULT_OK; the edit screen is then given that result by hand,
            // with null data.
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            shadowOf(edit).receiveResult(cropping, Activity.RESULT_OK, null);

            edit.findViewById(R.id.save).performClick();
            ServerHost.waitFor(edit::isFinishing);
            controller.pause().stop().destroy();
            String avatar = AppConfig.readValue("avatar_url");
            // The avatar URL must change, and the new URL must answer HTTP 200, so the upload
            // reached a server that now serves it.
            assertNotEquals(before, avatar);
            assertEquals(200, ((HttpURLConnection) new URL(avatar).openConnection()).getResponseCode());
            LoginManager.clearUserSession();
        }
    }
}
