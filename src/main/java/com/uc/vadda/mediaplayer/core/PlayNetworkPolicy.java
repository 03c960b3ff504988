/*
 * Decides, from the app id and the current network, whether native playback and preloading through
 * ApolloInitializer may run. One instance is built eagerly when the class loads. Its field
 * initializers fix both network lists and the channel verdict before the constructor logs them, so
 * a later change to the app id is never seen. Each list is "all", "none" or ";"-separated network
 * names matched against NetworkUtil.getNetworkDescription().
 */
package com.uc.vadda.mediaplayer.core;

import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.apollo.ApolloInitializer;
import com.uc.vadda.mediaplayer.network.NetworkUtil;

public class PlayNetworkPolicy {
    private static final String TAG = PlayNetworkPolicy.class.getSimpleName();
    private static PlayNetworkPolicy instance = new PlayNetworkPolicy();
    /**
     * native播放网络白名单：all 全部可播，none 全部不可播，否则按当前网络类型匹配
     */
    private String nativeNetworkList = getDefaultNativeNetworkList();
    /**
     * 使用apollo预加载网络列表
     */
    private String apolloNetworkList = getDefaultApolloNetworkList();
    /**
     * 当前渠道号是否不在渠道号黑名单中
     */
    private boolean nativePlayAllowed = isChannelAllowed();

    public static PlayNetworkPolicy getInstance() {
        return instance;
    }

    /**
     * 构造函数
     */
    private PlayNetworkPolicy() {
        // 相关参数信息输出到log
        Logger.logObject(TAG, "youtube native播放网络白名单=" + nativeNetworkList + "||apollo预加载网络白名单=" + apolloNetworkList);
    }

    /**
     * 获得默认native网络白名单
     */
    private String getDefaultNativeNetworkList() {
        // Evaluates to "all" on every call, so isNativeNetworkAllowed returns true before any
        // network lookup.
        return !TextUtils.isEmpty("all") ? "all".toLowerCase() : "all";
    }

    /**
     * 当前网络能否进入播放器播放YOUTUBE
     *
     * @return true可以
     */
    private boolean isNativeNetworkAllowed() {
        if (!TextUtils.isEmpty(nativeNetworkList)) {
            if ("all".equals(nativeNetworkList)) {
                return true;
            } else if ("none".equals(nativeNetworkList)) {
                return false;
            } else {
                String networkType = NetworkUtil.getNetworkDescription();
                // Matching is by substring of the lowercased description; e.g. "4G" becomes "4g"
                // and is found in a list such as "wifi;4g;3g". A null description falls through to
                // false.
                if (networkType != null && nativeNetworkList.contains(networkType.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 当前渠道号是否允许native播放
     * 黑名单为空时全部允许，渠道号为空或在黑名单中时不允许
     */
    private boolean isChannelAllowed() {
        String channelConfig = "com.uc.vadda.app.gp";
        Logger.logObject(TAG, "渠道号黑名单=" + channelConfig);
        // The blacklist holds a single entry; an unset or empty app id is refused before any
        // comparison, and each ";"-separated entry is compared by exact equality.
        if (!TextUtils.isEmpty(channelConfig)) {
            String channelValue = AppConfig.readValue("appid");
            if (TextUtils.isEmpty(channelValue)) {
                return false;
            }

            String[] splitList = channelConfig.split(";");
            for (String channelStr : splitList) {
                if (channelValue.equals(channelStr)) {
                    Logger.logObject(TAG, "渠道号为" + channelValue + "不允许使用apollo播放");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获得默认apollo网络白名单
     */
    private String getDefaultApolloNetworkList() {
        return !TextUtils.isEmpty("wifi;4g;3g") ? "wifi;4g;3g".toLowerCase() : "wifi;4g;3g";
    }

    /**
     * 当前渠道号和网络是否允许native播放
     *
     * @return true可以
     */
    public boolean isNativePlayEnabled() {
        // The channel part was fixed at construction, while the network part is checked again on
        // each call.
        return nativePlayAllowed && isNativeNetworkAllowed();
    }

    /**
     * 当前网络能否使用apollo预加载
     *
     * @return true可以
     */
    public boolean isApolloNetworkAllowed() {
        if (!TextUtils.isEmpty(apolloNetworkList)) {
            // ensureInit runs before the list is read, so a failed init returns false even for
            // "all", and init is attempted on every call.
            if (!ApolloInitializer.ensureInit(BaseApplication.getAppContext())) {
                return false;
            }

            if ("all".equals(apolloNetworkList)) {
                return true;
            } else if ("none".equals(apolloNetworkList)) {
                return false;
            } else {
                String networkType = NetworkUtil.getNetworkDescription();
                if (networkType != null && apolloNetworkList.contains(networkType.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }
}
