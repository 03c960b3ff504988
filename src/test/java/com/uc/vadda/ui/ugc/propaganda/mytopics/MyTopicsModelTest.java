package com.uc.vadda.ui.ugc.propaganda.mytopics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.Observer;
import android.os.Message;

import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyTopicsModelTest {

    private static String rows(List<PropagandaItem> rows) {
        StringBuilder s = new StringBuilder();
        for (PropagandaItem item : rows) {
            s.append(item.viewType).append(item.viewType == 3 || item.viewType == 4 ? ":" + item.title : "").append(' ');
        }
        return s.toString().trim();
    }

    /** J31 My topics: each rank tab becomes a title row, its topics, and a "more" row while it has pages left. */
    @Test
    public void buildsTitleTopicAndMoreRowsPerTab() throws Exception {
        try (StandIns env = new StandIns()) {
            MyTopicsModel model = new MyTopicsModel();
            final List<String> seen = new ArrayList<>();
            model.observeMessages(StandIns.resumedOwner(), new Observer<Message>() {
                @SuppressWarnings("unchecked")
                public void onChanged(Message m) {
                    seen.add(m.what == 4 ? rows((List<PropagandaItem>) m.obj) : "what " + m.what);
                }
            });
            model.loadTopicInfo("punjab");
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return seen.size() >= 3;
                }
            });
            assertEquals("Punjab week", model.getTopicInfo().title);
            assertEquals("what 1", seen.get(0));
            // Whichever tab answers first, the other still shows its "more" row (5) until its page comes.
            assertTrue(seen.get(1), seen.get(1).endsWith("4:New 5") || seen.get(1).startsWith("4:Hot 5 "));
            assertEquals("4:Hot 3:dance 3:food 4:New 3:food 3:dance", seen.get(2));
            assertEquals("dance", model.getRow(1).title);
            assertEquals(null, model.getRow(6));
        }
    }
}
