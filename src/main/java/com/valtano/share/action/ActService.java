/*
 * Turns a start intent carrying an action's extras into an Action and queues it with
 * ActionManager.
 */
package com.valtano.share.action;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Receives the actions ShareDispatcher starts ("action_start") and hands them to ActionManager.
 */
public class ActService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start may carry no intent, another action or no extras; those are ignored.
        if (intent != null && "action_start".equals(intent.getAction()) && intent.getExtras() != null) {
            ActionManager.getInstance().addAction(Action.create(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
