/*
 * Checks AboutUsActivity's hidden debug entry and its links to the privacy and terms pages
 * packaged with the app. enterPin performs the unlock gesture: seven icon taps, each after
 * advancing the main-looper clock by 200 ms, then a tap on the version, then it types the pin into
 * the latest dialog and presses its right button. The pin test stores an encrypted pin before the
 * activity is built, then tries a wrong pin and the stored one on the same activity.
 */
package com.uc.vadda.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Privacy and terms open the pages the app bundles; seven quick taps on the icon, then the version, ask for the debug pin; only the right pin opens DebugActivity. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    private static void enterPin(AboutUsActivity about, String pin) {
        for (int i = 0; i < 7; i++) {
            // Moves the main-looper clock 200 ms before each tap, so posted work runs and the
            // seven taps are spaced 200 ms apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            about.findViewById(R.id.ivApp).performClick();
        }
        about.findViewById(R.id.appVersion).performClick();
        // Assumes the dialog the version tap just opened is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(pin);
        dialog.findViewById(R.id.btnRight).performClick();
    }

    @Test
    public void onlyTheConfiguredPinUnlocksTheDebugScreen() {
        // Stores "2468" in the AesCipher form, with line breaks stripped, under debug_model_keys.
        AppConfig.writeValue("debug_model_keys", AesCipher.encrypt("2468").replace("\n", ""));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();

        enterPin(about, "1357");
        // The wrong pin starts no activity at all.
        assertNull(shadowOf(about).getNextStartedActivity());

        enterPin(about, "2468");
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void privacyAndTermsShowTheBundledPages() throws Exception {
        ActivityController<AboutUsActivity> screen = Robolectric.buildActivity(AboutUsActivity.class).setup();
        AboutUsActivity about = screen.get();
        about.findViewById(R.id.appPrivacy).performClick();
        // Building PrivacyActivity from the intent AboutUsActivity queued gives it the same extras
        // the click supplied.
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(about).getNextStartedActivity()).setup();
        assertEquals("file:///android_asset/www/privacy.html", shadowOf((WebView) privacy.get().findViewById(R.id.wb_privacy)).getLastLoadedUrl());
        about.findViewById(R.id.tvTermsOfUse).performClick();
        ActivityController<TermsOfUseActivity> terms = Robolectric.buildActivity(TermsOfUseActivity.class, shadowOf(about).getNextStartedActivity()).setup();
        assertEquals("file:///android_asset/www/terms.html", shadowOf((WebView) terms.get().findViewById(R.id.webview1)).getLastLoadedUrl());
        // both pages ship with the app
        about.getAssets().open("www/privacy.html").close();
        about.getAssets().open("www/terms.html").close();
        // Controllers are torn down in the reverse order of creation.
        terms.pause().stop().destroy();
        privacy.pause().stop().destroy();
        screen.pause().stop().destroy();
    }
}
