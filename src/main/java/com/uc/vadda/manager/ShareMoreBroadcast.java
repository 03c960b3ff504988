/*
 * Receives the callback intent that the system chooser sends after the user picks an app, then
 * sends one share request for the video and posts an event on the default EventBus.
 */
package com.uc.vadda.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.uc.vadda.api.request.VideoShareRequest;
import com.uc.vadda.entity.event.UGCVideoShareEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Hears which app the system chooser picked for a "More" share and reports that share of the
 * video, named by the app's package.
 */
public class ShareMoreBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String videoId = intent.getStringExtra("videoId");
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // Without a videoId or a chosen component, no request is sent and no event is posted.
        if (TextUtils.isEmpty(videoId) || chosen == null) {
            return;
        }
        VideoShareRequest.createDefault(chosen.getPackageName(), 1, intent.getStringExtra("recoId"), videoId,
                intent.getStringExtra("playId"), intent.getStringExtra("cdata")).execute();
        EventBus.getDefault().post(new UGCVideoShareEvent(videoId));
    }
}
