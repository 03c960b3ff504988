/*
 * Checks the personal videos screen, UGCVideoPersonalActivity, twice: signed in, with the
 * account's videos plus a draft saved while the screen is paused, and signed out, with nothing to
 * list. cells reads the adapter's items rather than its views, so the order of the data is
 * compared without depending on layout. The draft goes through the UgcDraftService from
 * ServiceLocator and is removed in a finally block, so later tests do not see it.
 */
package com.uc.vadda.ui.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.R;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    /**
     * Maps each adapter item to its video id, or to "draft" for any item that is not a UgcVideo,
     * giving for example "[draft, 2004, 2001]".
     */
    private static String cells(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (Object item : ((BaseRecyclerAdapter<?>) grid.getAdapter()).getItems()) {
            out.add(item instanceof UgcVideo ? ((UgcVideo) item).getId() : "draft");
        }
        return out.toString();
    }

    /** "My videos" lists the signed-in user's own videos, and a draft saved meanwhile shows first on return. */
    @Test
    public void listsMyVideosAndASavedDraft() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            Activity me = host.get();
            // This only starts an Activity; its Intent is taken from the host's shadow, so the
            // screen is built with the extras the app passes.
            NavigationUtils.openPersonalVideos(me, "me");
            ActivityController<UGCVideoPersonalActivity> screen = Robolectric.buildActivity(UGCVideoPersonalActivity.class,
                    shadowOf(me).getNextStartedActivity()).setup();
            host.pause().stop().destroy();
            final RecyclerView grid = screen.get().findViewById(R.id.rv_ugc_videos);
            // The expected list holds two videos, so more than one item means both have loaded.
            StandIns.await(() -> grid.getAdapter().getItemCount() > 1);
            // The videos keep the server's order, 2004 before 2001.
            assertEquals("[2004, 2001]", cells(grid));

            screen.pause();
            DraftVideoInfo draft = StandIns.saveDraft();
            try {
                // Resuming after the draft was saved is what brings it in: it must head the list,
                // before the videos.
                screen.resume();
                assertEquals("[draft, 2004, 2001]", cells(grid));
                // The " drafts" label shows up later than the item, so it is waited for rather
                // than asserted at once.
                StandIns.await(() -> StandIns.texts(grid).contains(" drafts"));
            } finally {
                ServiceLocator.get(UgcDraftService.class).removeDraft(draft);
            }
            screen.pause().stop().destroy();
        }
    }

    /** With no videos yet, the record guide shows on the screen, above the record button it points at. */
    @Test
    public void emptyListGuidesToTheRecordButton() throws Exception {
        try (StandIns env = new StandIns()) {
            // No login, so the account has no videos to list.
            ActivityController<UGCVideoPersonalActivity> screen = Robolectric.buildActivity(UGCVideoPersonalActivity.class).setup();
            ViewGroup overlay = screen.get().findViewById(R.id.ugc_draft_container);
            // The guide is added as the overlay's last child once the list is known to be empty.
            StandIns.await(() -> overlay.getChildAt(overlay.getChildCount() - 1) instanceof UgcGuide);
            // Idling the main looper runs the pending layout, so the positions read below are
            // final.
            shadowOf(Looper.getMainLooper()).idle();
            View bubble = ((ViewGroup) overlay.getChildAt(overlay.getChildCount() - 1)).getChildAt(0);
            int[] at = new int[2];
            bubble.getLocationInWindow(at);
            int[] button = new int[2];
            // the screen's own record button, laid over its content (the empty view holds another, hidden)
            overlay.getChildAt(1).getLocationInWindow(button);
            // The bubble's top must be inside the window (at or below 0) and its bottom at or
            // above the record button's top edge.
            assertTrue(at[1] >= 0 && at[1] + bubble.getHeight() <= button[1]);
            screen.pause().stop().destroy();
        }
    }
}
