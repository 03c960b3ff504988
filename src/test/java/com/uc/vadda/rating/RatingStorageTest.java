/*
 * Exercises RatingStorage's like counter and its shown-dialog flag against the Robolectric
 * application.
 */
package com.uc.vadda.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.uc.vadda.common.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RatingStorageTest {

    @Test
    public void likesOfTheDayAreCountedAndNeverGoBelowZero() {
        // AppGlobals is initialised with the application before any RatingStorage is built.
        AppGlobals.init(RuntimeEnvironment.getApplication(), false);
        RatingStorage storage = new RatingStorage();
        // Decreasing at zero leaves the count at 0; then 0 +1 +1 -1 gives 1.
        storage.decreaseLikeCount();
        assertEquals(0, storage.getLikeCount());
        storage.increaseLikeCount();
        storage.increaseLikeCount();
        storage.decreaseLikeCount();
        assertEquals(1, storage.getLikeCount());

        assertFalse(storage.isDialogShown());
        storage.markDialogShown();
        // A fresh instance reads the flag as set, so the flag is kept outside the object.
        assertTrue(new RatingStorage().isDialogShown());
    }
}
