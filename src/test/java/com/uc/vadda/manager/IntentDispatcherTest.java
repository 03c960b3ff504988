package com.uc.vadda.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.uc.vadda.mediaplayer.activity.PlayerActivity;
import com.uc.vadda.ui.ugc.topic.UGCWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: the JUMP alias routes a share link by its type, the PlayerActivity alias plays a local file. */
@RunWith(RobolectricTestRunner.class)
public class IntentDispatcherTest {

    @Test
    public void jumpAliasRoutesByTypeAndPlayerAliasPlaysTheFile() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Intent jump = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/v?type=webview&info=http%3A%2F%2Fpage.example%2Fa"));
        jump.setComponent(new ComponentName(host, "com.uc.vadda.JUMP"));
        new IntentDispatcher(host, jump).handleIntent();
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(UGCWebViewActivity.class.getName(), web.getComponent().getClassName());

        Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Movies/clip.mp4"));
        play.setComponent(new ComponentName(host, "com.uc.vadda.PlayerActivity"));
        new IntentDispatcher(host, play).handleIntent();
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("/sdcard/Movies/clip.mp4", player.getData().toString());
        assertEquals("clip.mp4", player.getStringExtra("displayName"));
    }
}
