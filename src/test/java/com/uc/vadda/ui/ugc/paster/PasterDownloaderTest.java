/*
 * Downloads a 2D sticker zip from the API server that StandIns runs and waits for the callback's
 * result. PasterManager then loads the unpacked sticker and turns it into a StickerDelegate,
 * checking the size it is given and the image file it points at. The download and the load share
 * only the sticker's folder, so the download must succeed before addPaster runs.
 */
package com.uc.vadda.ui.ugc.paster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uc.vadda.core.ugc.PasterInfo;
import com.uc.vadda.ui.ugc.StandIns;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PasterDownloaderTest {

    /** A downloaded 2D sticker is a paster for the editor: its folder's config.json sizes it and names its image. */
    @Test
    public void downloadedTwoDStickerBecomesAPaster() throws Exception {
        try (StandIns env = new StandIns()) {
            // Registering storage stats for the overlay directory gives the downloader's
            // free-space query an answer.
            ShadowStatFs.registerStats(new File(PasterPaths.getOverlayDirectory()), 1000, 1000, 1000);
            PasterInfo star = new PasterInfo(5002);
            star.name = "star";
            star.url = env.servers.apiUrl() + "/files/5002.zip";
            // -1 means pending and any other value is the outcome. The array lets the anonymous
            // callback write a result that the test thread polls.
            final int[] result = {-1};
            new PasterDownloader(star).download(new PasterDownloader.DownloadCallback() {
                public void onSuccess() {
                    result[0] = 0;
                }

                public void onError(int errorCode) {
                    result[0] = errorCode;
                }
            });
            // The callback may fire on another thread, so the test polls until a result is set and
            // then requires success (0).
            StandIns.await(() -> result[0] >= 0);
            assertEquals(0, result[0]);

            PasterManager pasters = new PasterManager(new PasterDataSource(new GsonParser()));
            // The sticker is sized against this 640x640 view; the 160 below follows from that view
            // size and the folder's config.json.
            pasters.setViewSize(640, 640);
            StickerDelegate sticker = pasters.addPaster(star.extra);
            assertEquals(160, sticker.getWidth());
            assertTrue(new File(sticker.getFilePath()).isFile());
        }
    }
}
