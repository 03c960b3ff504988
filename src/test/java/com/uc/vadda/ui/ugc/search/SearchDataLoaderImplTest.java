package com.uc.vadda.ui.ugc.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uc.vadda.entity.ISearchEntity;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UGCSearchEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchDataLoaderImplTest {

    private static RequestTask.ResultListener collect(final List<Object> results) {
        return new RequestTask.ResultListener() {
            public void onSuccess(RequestTask.ParsedResult result) {
                results.add(result);
            }

            public void onError(Exception e) {
                results.add(e);
            }
        };
    }

    private static void awaitOne(final List<Object> results) throws Exception {
        StandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    private static String names(Object result) {
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) ((RequestTask.ParsedResult) result).data) {
            ISearchEntity e = (ISearchEntity) o;
            out.add(e instanceof UGCFollow ? "user " + ((UGCFollow) e).mUserName
                    : "hashtag " + ((UGCSearchEntity) e).getKeyword() + "=" + ((UGCSearchEntity) e).getUrl());
        }
        return out.toString();
    }

    /** J27: the all-results search finds the users and hashtags the server holds. */
    @Test
    public void findsUsersAndHashtags() throws Exception {
        try (StandIns env = new StandIns()) {
            List<Object> results = new ArrayList<>();
            new SearchDataLoaderImpl(collect(results)).load(0, "a", 1);
            awaitOne(results);
            assertEquals("[user Asha, user Ravi, user Meera, hashtag dance=3001]", names(results.get(0)));
        }
    }

    /** The request type comes back with the page, so the list knows to replace or append; an empty last page ends paging. */
    @Test
    public void pagesCarryTheirRequestTypeAndEnd() throws Exception {
        try (StandIns env = new StandIns()) {
            List<Object> results = new ArrayList<>();
            new SearchDataLoaderImpl(collect(results)).load(3, "a", 2);
            awaitOne(results);
            RequestTask.ParsedResult page = (RequestTask.ParsedResult) results.get(0);
            assertEquals(3, page.cacheHours);
            assertEquals(0, page.next);
            assertEquals("[]", names(page));
        }
    }

    /** After cancel, a search already sent reports nothing. */
    @Test
    public void cancelledLoaderStaysQuiet() throws Exception {
        try (StandIns env = new StandIns()) {
            List<Object> results = new ArrayList<>();
            SearchDataLoaderImpl loader = new SearchDataLoaderImpl(collect(results));
            loader.load(0, "a", 1);
            loader.cancel();
            List<Object> other = new ArrayList<>();
            new SearchDataLoaderImpl(collect(other)).load(0, "ra", 1);
            awaitOne(other);
            assertEquals("[user Ravi, user Meera]", names(other.get(0)));
            assertTrue(results.isEmpty());
        }
    }
}
