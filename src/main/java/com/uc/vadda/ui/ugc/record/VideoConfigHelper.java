/*
 * Chooses the encoder output size and bitrate, and the camera preview size, from the screen
 * dimensions. createVideoConfig uses the config from EncodeConfigManager when there is one and
 * falls back to the screen-size tiers otherwise.
 */
package com.uc.vadda.ui.ugc.record;

import android.content.Context;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.facade.MetaDataBuilder;
import com.uc.vadda.manager.EncodeConfigManager;
import com.uc.vadda.mediaplayer.network.DisplayUtil;

public class VideoConfigHelper {

    /**
     * Returns an unbuilt Builder so the caller can set further options before building.
     */
    public static VideoConfiguration.Builder createVideoConfig(Context context, boolean is720Camera) {
        VideoConfiguration.Builder builder = new VideoConfiguration.Builder();
        EncodeConfigManager.EncodeConfig config = EncodeConfigManager.getInstance().getConfig();

        if (config != null) {
            builder.setSize(config.width, config.height).setBps(config.bitrate);
        } else {
            int appWidth = DisplayUtil.getScreenWidth(context);
            int appHeight = DisplayUtil.getScreenHeight(context);
            // The tests are joined with OR, so one dimension over the limit is enough. A 1080x1920
            // screen lands in the top tier; 480x800 lands in the middle tier through width >= 480;
            // 360x640 falls through to 368x640 at 2500.
            if (appHeight > 1280 || appWidth > 720) {
                if (is720Camera) {
                    builder.setSize(720, 1280).setBps(3500);
                } else {
                    builder.setSize(540, 960).setBps(3000);
                }
            } else if (appHeight >= 864 || appWidth >= 480) {
                builder.setSize(480, 864).setBps(3000);
            } else {
                builder.setSize(368, 640).setBps(2500);
            }
        }

        return builder;
    }

    /**
     * Returns {width, height} using the same top-tier test as createVideoConfig, with only two
     * outcomes. As a side effect it records the real screen size as "WxH" under base/display-size.
     */
    public static int[] getPreviewSize(Context context) {
        int[] size = new int[2];
        int appWidth = DisplayUtil.getScreenWidth(context);
        int appHeight = DisplayUtil.getScreenHeight(context);
        if (appHeight > 1280 || appWidth > 720) {
            size[0] = 720;
            size[1] = 1280;
        } else {
            size[0] = 480;
            size[1] = 864;
        }
        MetaDataBuilder.getInstance().putNested("base", "display-size", appWidth + "x" +appHeight);
        return size;
    }
}
