/*
 * Drives the welcome screen under Robolectric against stub servers in three runs. A plain start
 * finishes and starts MainActivity, whose home pager and drawer menu are then checked. A start
 * with a splash poster added to the stub data shows a countdown on the skip button and routes a
 * tap on the image. A first run in the language variant saves and applies the picked locale before
 * MainActivity follows. The runs share process-wide state through AppConfig, SharedPrefsHelper and
 * the OperateManager singleton, so each run sets the values it relies on before building the
 * activity.
 */
package com.uc.vadda.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.operate.OperateManager;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.me.MeFragment;
import com.uc.vadda.util.SharedPrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import stubserver.StubServers;

/**
 * The launcher's splash hands over to MainActivity, which shows its tabs and the drawer; an operator poster counts down
 * and a tap on it routes. The "language" A/B variant puts the first-run language picker in place of the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void splashHandsOverToMainWithTabsAndDrawer() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            // The welcome screen hands over by finishing itself, so the started intent is read
            // only once isFinishing is true.
            ServerHost.waitFor(() -> welcome.isFinishing());
            Intent next = shadowOf(welcome).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The welcome screen fetched the remote config meanwhile.
            ServerHost.waitFor(() -> servers.apiUrl().equals(AppConfig.readValue("config_domain_app")));

            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup();
            final MainActivity main = screen.get();
            // The Me fragment being attached is taken as the sign that the tabs exist, so the
            // pager is read only after it.
            ServerHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MeFragment.class.getSimpleName()) != null);
            ViewPager pages = (ViewPager) main.findViewById(R.id.vp_home);
            assertEquals(3, pages.getAdapter().getCount());
            assertNotNull(main.findViewById(R.id.me_menu));
            // the feed presenters leave the shared loaders as the screen goes
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void operatorPosterCountsDownAndATapRoutesToItsTarget() throws Exception {
        // Adds one operate entry under res_code splash to the default stub data, with a time
        // window wide enough that the poster is live. Its duration of 3000 matches the Skip 3
        // shown first.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServers.DEFAULT_DATA)), "UTF-8"));
        data.getJSONArray("operate").put(new JSONObject().put("res_code", "splash").put("start_time", 0).put("end_time", 2000000000)
                .put("item", new org.json.JSONArray().put(new JSONObject().put("sub_item_id", "s1").put("duration", 3000).put("max_show", 2)
                        .put("poster", "{{api}}/img/360x640/3366CC.png").put("type", "hashtag").put("url", "3001"))));
        // The edited data goes to a temp file so the shared default data stays unchanged, and the
        // finally block deletes it.
        File dataFile = File.createTempFile("splash", ".json");
        Files.write(dataFile.toPath(), data.toString().getBytes("UTF-8"));
        try (StubServers servers = StubServers.start(dataFile)) {
            // Copies the stub servers' settings into AppConfig so the app's requests reach these
            // servers.
            for (Map.Entry<String, String> e : servers.appSettings().entrySet()) {
                AppConfig.writeValue(e.getKey(), e.getValue());
            }
            // a run before this one fetched the posters; parsing one preloads its image
            OperateManager.getInstance().fetchRemoteConfigs();
            // The one-slot array lets the queryConfig callback hand its item out. The query
            // repeats on each poll until the splash config is parsed and yields an item.
            final Object[] poster = new Object[1];
            ServerHost.waitFor(() -> {
                OperateManager.getInstance().queryConfig("splash", (index, item) -> poster[0] = item);
                return poster[0] != null;
            });
            Thread.sleep(500);

            ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
            final WelcomeActivity welcome = screen.get();
            ServerHost.waitFor(() -> welcome.findViewById(R.id.skip) != null);
            final TextView skip = (TextView) welcome.findViewById(R.id.skip);
            // the seconds left show on the skip button
            assertEquals("Skip 3", skip.getText().toString());
            // Waiting for the next step checks that the timer ticks, not just that it shows its
            // first text.
            ServerHost.waitFor(() -> "Skip 2".equals(skip.getText().toString()));

            // One tap starts two activities in order, first the poster's hashtag target as a topic
            // page and then MainActivity. getNextStartedActivity returns them in that same order.
            welcome.findViewById(R.id.image).performClick();
            assertEquals("com.uc.vadda.ui.ugc.topic.TopicActivity", shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
            assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
            screen.pause().stop().destroy();
        } finally {
            dataFile.delete();
        }
    }

    @Test
    public void firstRunLanguagePickerSavesAndAppliesThePickThenMainFollows() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            // first run; a run before drew the variant that shows the picker and fetched the configs (which also drops
            // the config objects that earlier tests left in the shared OperateManager)
            AppConfig.putBoolean("wel_la_show", false);
            SharedPrefsHelper.putInt("abtest_language", 0);
            OperateManager.getInstance().fetchRemoteConfigs();
            ServerHost.waitFor(() -> !SharedPrefsHelper.getString("operate_res_code_list", "").isEmpty());

            ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
            WelcomeActivity welcome = screen.get();
            ListView list = (ListView) welcome.findViewById(R.id.language_list);
            // Picks row 1, which the asserts show maps to language code hi. It is saved to
            // AppConfig and applied to the activity's configuration at once, before OK is pressed.
            list.performItemClick(list, 1, 1);
            assertEquals("hi", AppConfig.readValue("language"));
            assertEquals("hi", welcome.getResources().getConfiguration().locale.getLanguage());
            welcome.findViewById(R.id.language_select_ok).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
            screen.pause().stop().destroy();

            // the picker shows once: the next start shows the splash
            ActivityController<WelcomeActivity> next = Robolectric.buildActivity(WelcomeActivity.class).setup();
            assertNull(next.get().findViewById(R.id.language_list));
            next.pause().stop().destroy();
            // Restores language index 0 so later tests in the same process don't start in hi.
            LanguageManager.getInstance().setLanguageByIndex(welcome, 0);
        }
    }
}
