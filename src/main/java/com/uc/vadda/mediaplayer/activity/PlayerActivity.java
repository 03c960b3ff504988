/*
 * Forwards every lifecycle, key, configuration and state-saving call to one VideoController, which
 * holds the playback logic. The controller is made in onCreate and lives until onDestroy. A
 * receiver for headset plugging and screen on and off is registered for the same span and forwards
 * each broadcast to it.
 */
package com.uc.vadda.mediaplayer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.uc.vadda.mediaplayer.activity.controller.VideoController;

/**
 * Plays a local file or content URI handed over by IntentDispatcher (extra videoType 6, the file
 * as the data URI, displayName). It hands its lifecycle to a VideoController, and tells it of
 * headset and screen on/off broadcasts.
 */
public class PlayerActivity extends Activity implements Playable {
    private VideoController controller;
    /**
     * Created with the activity, but it only dereferences controller, which onCreate sets before
     * registering the receiver, so no broadcast can arrive while it is null.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            controller.onBroadcastReceive(context, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new VideoController(this);
        controller.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered in onCreate and unregistered in onDestroy, so each instance registers and
        // unregisters exactly once.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        controller.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        // Teardown calls reach the controller before super, the reverse of the startup calls,
        // which reach it after super.
        controller.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        controller.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches the controller after it has been destroyed.
        unregisterReceiver(receiver);
        controller.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // VideoController hands the back press to the player controller, which finishes the page
        // itself unless the player keeps the press.
        controller.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the controller does not consume fall through to the default Activity handling.
        return controller.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        controller.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after super into the same Bundle that onCreate later hands back to the controller.
        controller.onSaveInstanceState(outState);
    }
}
