/*
 * Opens the My topics screen the way the app does, by asking Router for type mytopic with the
 * campaign key, then building MyTopicsActivity from the intent that was started. It waits until
 * the screen's texts, read in layout order, begin with the campaign title, then the Hot tab's
 * title and count, then its topics ordered by likes.
 */
package com.uc.vadda.ui.ugc.propaganda.mytopics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.uc.base.route.Router;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyTopicsActivityTest {

    /** My topics (Router type "mytopic", route /MyTopics): the campaign's title, then each rank tab's title row and its topics. */
    @Test
    public void myTopicsListsEachTabsTopics() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
            Router.route(from.get(), "mytopic", "punjab", "test");
            Intent route = shadowOf(from.get()).getNextStartedActivity();
            // The launcher is destroyed once its intent has been captured, before the screen is
            // built.
            from.pause().stop().destroy();
            final ActivityController<MyTopicsActivity> screen = Robolectric.buildActivity(MyTopicsActivity.class, route).setup();
            try {
                // The Hot tab ranks dance (2 likes) before food (1).
                StandIns.await(() -> StandIns.texts(screen.get().findViewById(R.id.ll_main_layout))
                        .startsWith("|Punjab week|Hot|2|dance|2|food|1"));
            } finally {
                // The screen is torn down in finally, so a failed wait does not leave it running
                // into later tests.
                screen.pause().stop().destroy();
            }
        }
    }
}
