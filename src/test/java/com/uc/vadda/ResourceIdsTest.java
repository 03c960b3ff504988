/*
 * Checks three resource references against the app's loaded resources. The router API's app_name
 * resolves to the same text as the app's own. The parallax layout's id resolves to the entry name
 * pllayout. A fixed numeric id opens a bitmap 32 pixels wide.
 */
package com.uc.vadda;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The numeric resource ids that the code names resolve to the resources they stand for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {
    @Test
    public void pinnedIdsResolve() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(res.getString(R.string.app_name), res.getString(com.uc.vadda.router.api.R.string.app_name));
        assertEquals("pllayout", res.getResourceEntryName(com.uc.vadda.parallaxbacklayout.R.id.pllayout));
        // rating/RatingPrompt loads "drawable://2130838105" as a bitmap
        assertEquals(32, BitmapFactory.decodeStream(res.openRawResource(2130838105)).getWidth());
    }
}
