package com.uc.vadda.core.ugc;

/**
 * 网络环境状态
 * NetworkUnavailable - 网络不可用
 * ConnectedWifi - 当前处于WiFi网络
 * ConnectedMobile - 当前处于移动网络
 * ConnectedOther - 其他网络连接
 */
public enum NetworkType {
    /**
     * ordinal() follows this declaration order, which differs from the list in the comment above.
     */
    NetworkUnavailable, ConnectedMobile, ConnectedWifi, ConnectedOther
}
