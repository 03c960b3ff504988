/*
 * Opens LanguageActivity, clicks row 2 and checks the stored language code, LanguageManager's
 * selected index and the activity's locale. Both tests set the language back to index 0 at the
 * end, so later tests start from the first entry. The second also turns AppConfig.localStore off
 * and puts an older choice in SharedPrefsHelper, restoring localStore in finally, to show the
 * click's value is the one read back.
 */
package com.uc.vadda.ui.me.language;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.util.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a language in the list stores its code and switches the app's locale. */
@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @Test
    public void pickedLanguageIsStoredAndApplied() {
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.language_list);
        // The list offers four languages.
        assertEquals(4, list.getAdapter().getCount());

        // Row 2 is the "hi" entry; the id passed is the adapter's own id for that row.
        list.performItemClick(list, 2, list.getAdapter().getItemId(2));
        assertEquals("hi", AppConfig.readValue("language"));
        assertEquals(2, LanguageManager.getInstance().getSelectedIndex());
        // The activity's resources take the new locale at once.
        assertEquals("hi", activity.getResources().getConfiguration().locale.getLanguage());
        // Back to index 0 so later tests see the first language.
        LanguageManager.getInstance().setLanguageByIndex(activity, 0);
    }

    /** At a start: before MainActivity copies the settings to storage, the picked language wins over the stored one. */
    @Test
    public void pickedLanguageWinsOverTheStoredOneBeforeTheSync() {
        boolean localStore = AppConfig.localStore;
        AppConfig.localStore = false; // the main process until MainActivity's first frame
        // An older value already stored under the same key, which the click must replace.
        SharedPrefsHelper.putString("language", "en"); // picked on an earlier run
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        try {
            ListView list = (ListView) activity.findViewById(R.id.language_list);
            list.performItemClick(list, 2, list.getAdapter().getItemId(2));
            assertEquals("hi", AppConfig.readValue("language"));
        } finally {
            // Runs even if an assertion fails, so neither the language nor localStore leaks into
            // other tests.
            LanguageManager.getInstance().setLanguageByIndex(activity, 0);
            AppConfig.localStore = localStore;
        }
    }
}
