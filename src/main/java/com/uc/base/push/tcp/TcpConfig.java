/*
 * Settings read by DeviceInfo.applyConfig; intervals are in seconds and enabled 0 disables the
 * client.
 */
package com.uc.base.push.tcp;

public interface TcpConfig {
    int getEnabled();
    String getServer();
    int    getReconnectInterval();
    int    getHeartbeatInterval();
    int    getTimeout();
    String getRegisterContent();
}
