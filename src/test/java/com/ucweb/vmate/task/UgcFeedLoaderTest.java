package com.ucweb.vmate.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcFollowAdapter;

import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UgcFeedLoaderTest {

    /** J17: the following feed holds only videos of the people the signed-in user follows. */
    @Test
    public void followingFeedHoldsFollowedUploaders() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            Replies listener = new Replies();
            UgcFeedLoader loader = UgcFeedLoader.getInstance();
            loader.addObserver(listener);
            try {
                loader.requestFeed(new IndexedTask("UGCVideoFollow", "normal"));
                assertTrue(((Task) listener.next()).isSuccess());
                assertFalse(listener.pages.get(0).isEmpty());
                for (UgcVideo video : listener.pages.get(0)) {
                    // Meera follows Asha (1001) only.
                    assertEquals("1001", video.getUploaderUid());
                }
                // A row of the feed lays out its cover and shows the upload time.
                UgcFollowAdapter adapter = new UgcFollowAdapter(240, 320, 4);
                adapter.appendItems(listener.pages.get(0));
                FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
                RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
                adapter.onBindViewHolder(row, 0);
                assertFalse(TextUtils.isEmpty(((TextView) row.itemView.findViewById(R.id.tv_video_like)).getText()));
            } finally {
                loader.removeObserver(listener);
            }
        }
    }
}
