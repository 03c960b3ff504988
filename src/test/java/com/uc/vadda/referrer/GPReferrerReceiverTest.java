package com.uc.vadda.referrer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.uc.vadda.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** J11: the install referrer's type and info are kept for the first start to act on. */
@RunWith(RobolectricTestRunner.class)
public class GPReferrerReceiverTest {

    @Test
    public void referrerTypeAndInfoAreKept() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", "type%3Dvideo%26info%3D4242");
        new GPReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        assertEquals("video", AppConfig.readValue("gp_ref_type"));
        assertEquals("4242", AppConfig.readValue("gp_ref_info"));
    }
}
