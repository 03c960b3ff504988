/*
 * Tests SearchDataLoaderImpl on its own and through the search screens that use it. Each loader is
 * given a Replies object, whose next() and got hold what the loader delivered. names() prints a
 * delivered ParsedResult's data as user and hashtag entries. The on-screen tests open
 * SearchActivity from the intent NavigationUtils starts, type a query and fire the search action.
 * They then wait for the joined row texts, which rows() strips of Follow labels.
 */
package com.uc.vadda.ui.ugc.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.uc.vadda.entity.ISearchEntity;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UGCSearchActivity;
import com.uc.vadda.ui.ugc.UGCSearchEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchDataLoaderImplTest {

    /**
     * UGCFollow entries print as "user" and the name. Every other entry is cast to UGCSearchEntity
     * and prints as "hashtag" and keyword=url, so any other ISearchEntity fails that cast.
     */
    private static String names(Object result) {
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) ((RequestTask.ParsedResult) result).data) {
            ISearchEntity e = (ISearchEntity) o;
            out.add(e instanceof UGCFollow ? "user " + ((UGCFollow) e).mUserName
                    : "hashtag " + ((UGCSearchEntity) e).getKeyword() + "=" + ((UGCSearchEntity) e).getUrl());
        }
        return out.toString();
    }

    /** The older search screen: its author search lists the users the server finds. */
    @Test
    public void olderSearchScreenFindsUsers() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<UGCSearchActivity> screen = Robolectric.buildActivity(UGCSearchActivity.class).setup();
            final UGCSearchActivity a = screen.get();
            EditText input = a.findViewById(com.uc.vadda.R.id.etSearch);
            input.setText("ra");
            // onEditorAction with IME_ACTION_SEARCH fires the same action as the keyboard's search
            // key, which starts the search.
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            // startsWith pins Ravi as the first row, while the check below only needs Meera
            // somewhere in the list.
            StandIns.await(() -> rows(a.findViewById(com.uc.vadda.R.id.rv_ugc_videos)).startsWith("|Ravi|"));
            assertTrue(rows(a.findViewById(com.uc.vadda.R.id.rv_ugc_videos)).contains("|Meera|"));
            screen.pause().stop().destroy();
        }
    }

    /** The request type comes back with the page, so the list knows to replace or append; an empty last page ends paging. */
    @Test
    public void pagesCarryTheirRequestTypeAndEnd() throws Exception {
        try (StandIns env = new StandIns()) {
            Replies replies = new Replies();
            // Arguments are 3, query "a" and page 2. The first argument, 3, comes back in the
            // page's cacheHours field, which is how the page carries its request type.
            new SearchDataLoaderImpl(replies).load(3, "a", 2);
            RequestTask.ParsedResult page = (RequestTask.ParsedResult) replies.next();
            assertEquals(3, page.cacheHours);
            // A next value of 0 together with empty data marks this page as the last.
            assertEquals(0, page.next);
            assertEquals("[]", names(page));
        }
    }

    /** An empty last page, fetched as the list's next page, leaves the results listed. */
    @Test
    public void emptyNextPageKeepsTheResults() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<SearchActivity> screen = openSearchScreen();
            final ViewPager pager = screen.get().findViewById(com.uc.vadda.R.id.search_viewpager);
            EditText input = screen.get().findViewById(com.uc.vadda.R.id.etSearch);
            input.setText("a");
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            final String shown = "|Asha|2 followers|Ravi|0 followers|Meera|1 followers|dance|3";
            StandIns.await(() -> rows(pager.getChildAt(0)).equals(shown));
            Replies replies = new Replies();
            // The empty page 2 comes from a separate loader and is passed straight to the all
            // tab's onSuccess, as if the list had asked for its next page.
            new SearchDataLoaderImpl(replies).load(3, "a", 2);
            ((SearchAllPagerItem) pager.getChildAt(0)).onSuccess((RequestTask.ParsedResult) replies.next());
            // After the empty page is handled, the rows must still read exactly as the first page
            // did.
            StandIns.await(() -> rows(pager.getChildAt(0)).equals(shown));
            screen.pause().stop().destroy();
        }
    }

    /** After cancel, a search already sent reports nothing. */
    @Test
    public void cancelledLoaderStaysQuiet() throws Exception {
        try (StandIns env = new StandIns()) {
            Replies cancelled = new Replies();
            SearchDataLoaderImpl loader = new SearchDataLoaderImpl(cancelled);
            loader.load(0, "a", 1);
            // cancel follows load at once, and the cancelled Replies' got list must stay empty.
            loader.cancel();
            Replies other = new Replies();
            // A second, uncancelled loader for "ra" must still deliver Ravi and Meera, so the
            // search itself still answers.
            new SearchDataLoaderImpl(other).load(0, "ra", 1);
            assertEquals("[user Ravi, user Meera]", names(other.next()));
            assertTrue(cancelled.got.isEmpty());
        }
    }

    /** Opens the search screen the way the app does, from another screen, which is then closed. */
    private static ActivityController<SearchActivity> openSearchScreen() {
        ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
        com.uc.vadda.manager.NavigationUtils.openSearch(from.get());
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(from.get()).getNextStartedActivity()).setup();
        // The caller is torn down once its intent has been read. The search screen stays open for
        // the test to use and destroy.
        from.pause().stop().destroy();
        return screen;
    }

    private static String rows(android.view.View page) {
        // "|Following" is removed before "|Follow". Removing "|Follow" first would leave "ing"
        // behind in every followed row.
        return StandIns.texts(page).replace("|Following", "").replace("|Follow", "");
    }

    /** On screen: the search bar's results on the all and users tabs, the hashtags tab's results and empty state, and a user row opening the profile. */
    @Test
    public void searchScreenTabsEmptyStateAndUserRow() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<SearchActivity> screen = openSearchScreen();
            final SearchActivity a = screen.get();
            final ViewPager pager = a.findViewById(com.uc.vadda.R.id.search_viewpager);
            EditText input = a.findViewById(com.uc.vadda.R.id.etSearch);
            input.setText("a");
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            // Follow buttons left out: their state may be cached from earlier tests.
            StandIns.await(() -> rows(pager.getChildAt(0)).equals("|Asha|2 followers|Ravi|0 followers|Meera|1 followers|dance|3"));

            // Page 2 of the pager is the users tab, which shows the same three users without the
            // hashtag row.
            pager.setCurrentItem(2);
            StandIns.await(() -> rows(pager.getChildAt(2)).equals("|Asha|2 followers|Ravi|0 followers|Meera|1 followers"));
            RecyclerView users = (RecyclerView) a.findViewById(com.uc.vadda.R.id.search_user_recyclerview);
            // Child 1 is the second user row, Ravi, whose profile opens with user id 1002.
            users.getChildAt(1).performClick();
            android.content.Intent profile = shadowOf(a).getNextStartedActivity();
            assertEquals(com.uc.vadda.ui.ugc.userinfo.UserInfoActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals("1002", profile.getStringExtra("user_id"));

            // Page 1 is the hashtags tab, which starts with the dance hashtag.
            pager.setCurrentItem(1);
            StandIns.await(() -> rows(pager.getChildAt(1)).startsWith("|dance|"));
            input.setText("zzz");
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            // A query with no matches leaves only the empty-state text. texts is used here without
            // rows() because no follow label appears.
            StandIns.await(() -> StandIns.texts(pager.getChildAt(1)).equals("|No results"));
            screen.pause().stop().destroy();
        }
    }
}
