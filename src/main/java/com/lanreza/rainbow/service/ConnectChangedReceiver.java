/*
 * Tracks connectivity through one shared broadcast receiver. register() hooks it to connectivity
 * and Wi-Fi broadcasts, and each onReceive recomputes the network type. Listeners are told only
 * when that type differs from the last one recorded, which is kept in a static field shared by
 * every caller. Listeners receive the old and new pair before that field moves on.
 */
package com.lanreza.rainbow.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * Name: 监听网络变化
 */

public class ConnectChangedReceiver extends BroadcastReceiver {

    /**
     * 监听的实例
     */
    private static ConnectChangedReceiver instance;

    /**
     * 上一次记录的网络状态
     */
    public static int lastNetworkType = -2;

    /**
     * 监听网络变化的集合
     */
    private ArrayList<NetworkChangeListener> listeners = new ArrayList<NetworkChangeListener>();

    /**
     * Private so every caller shares the one receiver from getInstance, which keeps the listener
     * list and the registration in one place.
     */
    private ConnectChangedReceiver() {
    }

    /**
     * 获取单例
     */
    public static ConnectChangedReceiver getInstance() {
        // Created lazily; the second null check inside the lock stops two threads that both passed
        // the first check from each building a receiver.
        if (null == instance) {
            synchronized (ConnectChangedReceiver.class) {
                if (null == instance) {
                    instance = new ConnectChangedReceiver();
                }
            }
        }
        return instance;
    }

    // 网络状态改变时的广播
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction()) {
            return;
        }
        // 当前网络
        int currentNetType = getNetworkType(context);
        // lastNetworkType starts at -2, which getNetworkType never returns, so the first broadcast
        // always notifies; for example, on Wi-Fi listeners get (-2, 1).
        if (currentNetType == lastNetworkType) {
            return;
        }

        // 网络变化，通知变化事件
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(lastNetworkType, currentNetType);
        }
        // Updated only after every listener has run, so during the callbacks the field still holds
        // the old type.
        lastNetworkType = currentNetType;
    }

    /**
     * 添加网络变化监听器
     *
     * @param listener
     *            网络变化监听器
     */
    public void addListener(NetworkChangeListener listener) {
        if (null == listener) {
            return;
        }

        synchronized (listeners) {
            // Duplicates are judged by equals, so adding the same listener twice keeps one entry,
            // and it is notified once per change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 删除网络变化监听器
     *
     * @param listener
     *            网络变化监听器
     */
    public void removeListener(NetworkChangeListener listener) {
        if (null == listener) {
            return;
        }

        synchronized (listeners) {
            int index = listeners.indexOf(listener);
            if (index > -1) {
                listeners.remove(index);
            }
        }
    }

    /**
     * 获取当前网络类型：1 为wifi，0 为移动网络，-1 为无网或其他
     */
    public int getNetworkType(Context ctx) {
        // Starts at -1, so a missing service, no active network, or a connected network of any
        // type other than Wi-Fi or mobile all report -1.
        int netType = -1;
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return netType;
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // 如果设备没有联网，就返回无网
        if (netInfo == null || !netInfo.isConnected()) {
            return netType;
        }
        // 判断是否是是wifi
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = ConnectivityManager.TYPE_WIFI;
        }
        // 判断是否是移动网络
        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            netType = ConnectivityManager.TYPE_MOBILE;
        }

        return netType;
    }

    /**
     * 注册网络变化监听器
     *
     * @param ctx
     *            上下文
     */
    public static void register(Context ctx) {
        if (null == ctx) {
            return;
        }
        ConnectChangedReceiver receiver = getInstance();

        IntentFilter filter = new IntentFilter();
        // One change can fire several of these actions; the type comparison in onReceive drops the
        // repeats.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络状态变更action
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ctx.registerReceiver(receiver, filter);

        // 查询一次当前网络类型，结果未保存
        receiver.getNetworkType(ctx);

    }

    /**
     * 解除注册网络变化监听器
     *
     * @param ctx
     *            上下文
     */
    public static void unregister(Context ctx) {
        ctx.unregisterReceiver(instance);
    }

    /**
     * 网络变化监听器
     *
     */
    public interface NetworkChangeListener {
        /**
         * 网络从 oldType 改变到 newType
         *
         * @param oldType
         *            oldType
         * @param newType
         *            newType
         */
        void onNetworkChanged(int oldType, int newType);

    }

}
