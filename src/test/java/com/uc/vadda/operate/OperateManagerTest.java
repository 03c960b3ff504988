package com.uc.vadda.operate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import com.uc.vadda.JobHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** J9: the remote operate configs are fetched and the discover banners are handed out from them. */
@RunWith(RobolectricTestRunner.class)
public class OperateManagerTest {

    @Test
    public void fetchedDiscoverConfigIsHandedToItsQuery() throws Exception {
        try (StubServers servers = JobHost.startServers()) {
            OperateManager.getInstance().fetchRemoteConfigs();
            final Object[] answer = new Object[1];
            JobHost.waitFor(() -> {
                OperateManager.getInstance().queryConfig("discover", new ResultCallback<ItemRange>() {
                    @Override
                    public void onResult(int index, ItemRange item) {
                        answer[0] = item;
                    }
                });
                return answer[0] != null;
            });
            assertNotNull(answer[0]);
            // The discover provider registered at start parses the fetched banners.
            assertEquals("com.ucweb.vmate.feed.BannerConfig", answer[0].getClass().getName());
        }
    }
}
