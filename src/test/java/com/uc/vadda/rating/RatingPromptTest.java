/*
 * Checks that the rating prompt respects a remote like threshold. Likes are recorded one at a
 * time, and checkAndShow is called on a Robolectric activity to see whether a dialog appears.
 */
package com.uc.vadda.rating;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;

import com.uc.vadda.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt appears once, after the day's likes pass the remote threshold. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Test
    public void promptShowsOnceAfterEnoughLikes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        // With the threshold set to 2, two likes show no dialog and the third one does, so the
        // like count must exceed the value, not merely reach it.
        AppConfig.putInt("five_stars_praise", 2);

        RatingPrompt prompt = new RatingPrompt();
        prompt.onVideoLiked();
        prompt.onVideoLiked();
        prompt.checkAndShow(activity);
        assertNull(ShadowDialog.getLatestDialog());

        prompt.onVideoLiked();
        prompt.checkAndShow(activity);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);

        prompt.onVideoLiked();
        prompt.checkAndShow(activity);
        // A fourth like and check leave the same dialog as the latest one, so the prompt is not
        // shown a second time.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
