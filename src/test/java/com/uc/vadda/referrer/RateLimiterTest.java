/*
 * Checks RateLimiter's token bucket under the shadow system clock: refill only up to capacity,
 * partial grants, and refill by whole intervals.
 */
package com.uc.vadda.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateLimiterTest {

    @Test
    public void tokensRefillPerIntervalUpToCapacityAndAreSpent() {
        // Moves uptime to exactly 1,000,000 ms whatever it was, e.g. from 100 ms by 999,900 ms, so
        // the limiter starts from a fixed, large uptime.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000000 - SystemClock.uptimeMillis()));
        RateLimiter limiter = new RateLimiter(3, 1000);

        // Long idle time fills the bucket only to its capacity.
        assertEquals(3, limiter.getAvailableTokens());
        // consume returns how many tokens it granted: 2 of the 3, then only the 1 left when 5 are
        // asked for.
        assertEquals(2, limiter.consume(2));
        assertEquals(1, limiter.getAvailableTokens());
        // Asking for more than is there hands out what is left.
        assertEquals(1, limiter.consume(5));
        assertFalse(limiter.tryAcquire());

        // Partial progress toward the next token is kept, and one interval gives one token.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertFalse(limiter.tryAcquire());
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        assertTrue(limiter.tryAcquire());
        assertEquals(0, limiter.getAvailableTokens());
    }
}
