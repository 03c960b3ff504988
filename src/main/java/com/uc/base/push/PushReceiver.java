/*
 * Reacts to broadcasts in one of three ways. The two delete actions log an analytics event when a
 * push or a notice notification is dismissed, and a push dismissal also lowers the badge count.
 * Any other action starts the push service unless it is already running.
 */
package com.uc.base.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.uc.vadda.badge.BadgeCounter;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.TrumpetMsg;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.manager.NavigationUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Compared against the class names of running services to tell whether the push service is
     * already up.
     */
    private final String serviceClassName = PushService.class.getName();

    public PushReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            String action = intent.getAction();
            if ("com.uc.vadda.push.action.DELETE".equals(action)) {
                // The "msg_content" extra must hold a JSON object; malformed or missing content
                // throws, and the catch below swallows it, which skips the badge decrement.
                TrumpetMsg msg = TrumpetPushHelper.parseMsg(
                        new JSONObject(intent.getStringExtra("msg_content")));
                if (msg != null) {
                    Analytics.getInstance().logEvent("del_push", "id", msg.getId(), "type", msg.getType());
                }
                // Runs even when parseMsg returns null, so each parsed push deletion lowers the
                // badge by one.
                BadgeCounter.decrement();
            } else if ("com.uc.vadda.notice.action.DELETE".equals(action)) {
                Serializable serializableExtra = intent.getSerializableExtra("notice_msg");
                // instanceof rejects both a missing extra and an extra of another type, so neither
                // logs anything.
                if (serializableExtra instanceof UserMsg) {
                    UserMsg userMsg = (UserMsg) serializableExtra;
                    if (userMsg != null) {
                        Analytics.getInstance()
                                .logEvent("notice_del", "mtype",
                                        userMsg.getMtype(), "seq", userMsg.getSeq());
                    }
                }
            } else {
                // wake the service
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for every running service, so no size cap can hide the
                // push service from this check.
                for (ActivityManager.RunningServiceInfo rs : am.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClassName.equals(rs.service.getClassName())) {
                        return;
                    }
                }

                // Reached only when the scan found no running push service.
                NavigationUtils.startPushService(context, "system_on_broadcast");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
