/*
 * Started service that asks the ImMessageManager singleton to load conversations on every start
 * command; binding returns null, and START_NOT_STICKY keeps the system from restarting it after a
 * kill.
 */
package com.uc.vadda.ui.ugc.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImServiceWrapper extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ImMessageManager.getInstance().loadConversations();
        return START_NOT_STICKY;
    }
}
