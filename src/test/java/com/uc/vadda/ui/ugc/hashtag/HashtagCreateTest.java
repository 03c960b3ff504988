/*
 * Drives the hashtag create page and the hashtag suggestion dialog. open() reaches the create page
 * through NavigationUtils with a short-lived caller. awaitShown() polls until a view becomes
 * visible, since the exists check answers after the text is set. The suggestion test reads every
 * row of the dialog's list with rows() and texts(). These flatten each row's visible TextViews
 * into a "|"-prefixed string, so a whole list compares as one string.
 */
package com.uc.vadda.ui.ugc.hashtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.record.VideoRecordActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HashtagCreateTest {

    /** Opens the create page as the discover card and the Router's hashtag_create do. */
    private static ActivityController<HashtagCreateActivity> open() {
        // A bare Activity is the caller. Only the intent it starts is kept, and the caller is
        // destroyed before the page is built.
        ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
        NavigationUtils.openHashtagCreate(from.get(), "", "test");
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        from.pause().stop().destroy();
        return Robolectric.buildActivity(HashtagCreateActivity.class, intent).setup();
    }

    private static void awaitShown(final View view) throws Exception {
        StandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** A new hashtag passes the server's exists check and goes on to record with it. */
    @Test
    public void newHashtagIsCheckedThenRecorded() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<HashtagCreateActivity> screen = open();
            Activity activity = screen.get();
            EditText edit = activity.findViewById(R.id.hash_tag_edit);
            View start = activity.findViewById(R.id.hash_tag_start_record);

            edit.setText("mela");
            // The valid mark appears only after the check answers, so the test waits for it before
            // reading the record button.
            awaitShown(activity.findViewById(R.id.hash_tag_valid));
            assertTrue(start.isEnabled());
            // The counter reads 21 once the four characters of "mela" have been entered.
            assertEquals("21", ((TextView) activity.findViewById(R.id.hash_tag_name_count)).getText().toString());

            start.performClick();
            Intent record = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoRecordActivity.class.getName(), record.getComponent().getClassName());
            screen.pause().stop().destroy();
        }
    }

    /** An edit after a tag was accepted turns recording off until the new text is checked. */
    @Test
    public void editedTagWaitsForItsOwnCheck() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<HashtagCreateActivity> screen = open();
            Activity activity = screen.get();
            EditText edit = activity.findViewById(R.id.hash_tag_edit);
            edit.setText("mela");
            awaitShown(activity.findViewById(R.id.hash_tag_valid));
            // The edit disables recording at once, before any check on "Dance" has answered.
            edit.setText("Dance");
            assertFalse(activity.findViewById(R.id.hash_tag_start_record).isEnabled());
            screen.pause().stop().destroy();
        }
    }

    /** A hashtag the server already holds, in any case, is refused and recording stays off. */
    @Test
    public void existingHashtagIsRefused() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<HashtagCreateActivity> screen = open();
            Activity activity = screen.get();
            ((EditText) activity.findViewById(R.id.hash_tag_edit)).setText("Dance");
            awaitShown(activity.findViewById(R.id.fl_hashtag_invalid_tips));
            assertFalse(activity.findViewById(R.id.hash_tag_start_record).isEnabled());
            // The valid mark stays gone, so the invalid and valid indicators never show together.
            assertEquals(View.GONE, activity.findViewById(R.id.hash_tag_valid).getVisibility());
            screen.pause().stop().destroy();
        }
    }

    /** The texts of a row that is not on screen, skipping views it hides. */
    private static String texts(View row) {
        // A hidden view yields nothing, and its children are not visited.
        if (row.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Only non-empty TextViews add text, each prefixed by "|". Children follow in order, depth
        // first.
        String out = row instanceof TextView && ((TextView) row).length() > 0 ? "|" + ((TextView) row).getText() : "";
        for (int i = 0; row instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) row).getChildCount(); i++) {
            out += texts(((android.view.ViewGroup) row).getChildAt(i));
        }
        return out;
    }

    /** The texts of the suggestion list's rows, one "|"-joined group a row. */
    private static String rows(com.uc.vadda.widgets.SuggestionEditView<?> view) {
        android.widget.ListView list = null;
        // Takes the first direct child that is a ListView. The view must hold one.
        for (int i = 0; list == null && i < view.getChildCount(); i++) {
            list = view.getChildAt(i) instanceof android.widget.ListView ? (android.widget.ListView) view.getChildAt(i) : null;
        }
        String out = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds each row fresh with no view to reuse, so rows that are off screen
            // are read too.
            out += "[" + texts(list.getAdapter().getView(i, null, list)) + "]";
        }
        return out;
    }

    /** Suggestions, as the edit screens set them up: empty input lists the server's categories, typing lists the hashtags that match, and closing hands back the text. */
    @Test
    public void suggestionsListCategoriesThenMatches() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            HashtagSuggestionDialog dialog = new HashtagSuggestionDialog(host.get(), "video_edit");
            final com.uc.vadda.widgets.SuggestionEditView<?> view = dialog.getSuggestionView();
            view.setMaxEditChars(24);
            // The two matchers split input by whether it is empty, so any text matches exactly one
            // of them.
            view.addMatcher(k -> k.isEmpty(), 1);
            view.addMatcher(k -> !k.isEmpty(), 2);
            // A one-element array lets the close callback store the text from inside its lambda.
            final String[] picked = {null};
            dialog.show("", text -> picked[0] = text);
            StandIns.await(() -> rows(view).length() > 0);
            // With empty input the list shows a header row, two hashtags with their counts, then
            // the create row.
            assertEquals("[|Popular][|dance|3][|food|2][|Create hashtag]", rows(view));

            view.getEditText().setText("fo");
            StandIns.await(() -> rows(view).startsWith("[|food"));
            // Typing "fo" leaves only the matching hashtag, followed by the create row.
            assertEquals("[|food|2][|Create hashtag]", rows(view));
            dialog.dismiss();
            StandIns.await(() -> picked[0] != null);
            // Closing hands back the typed text, not a picked suggestion.
            assertEquals("fo", picked[0]);
            host.pause().stop().destroy();
        }
    }
}
