package com.uc.vadda.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.ui.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** J1: the app starts, the splash hands over to MainActivity, and the feed shows the server's videos. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void welcomeHandsOverToMainWithTheFeed() throws Exception {
        try (StubServers servers = StubServers.start()) {
            Application app = RuntimeEnvironment.getApplication();
            assertTrue(app instanceof BaseApplication);
            for (Map.Entry<String, String> e : servers.appSettings().entrySet()) {
                AppConfig.writeValue(e.getKey(), e.getValue());
            }
            Robolectric.buildActivity(WelcomeActivity.class).setup();
            Intent next = null;
            for (int i = 0; i < 40 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                next = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            boolean likes = false;
            for (int i = 0; i < 40 && !likes; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(20);
                likes = hasText(main.getWindow().getDecorView(), " likes");
            }
            assertTrue("the feed shows videos from the server", likes);
        }
    }

    private static boolean hasText(View view, String suffix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(suffix)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), suffix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
