package com.uc.vadda.referrer;

import android.os.SystemClock;

/**
 * Token bucket rate limiter: one token is refilled per interval, up to the capacity.
 */
public class RateLimiter {
    private final int capacity;
    private final int refillIntervalMs;

    /**
     * The last time we refilled.
     */
    private long lastRefill = 0;

    /**
     * The interval is in milliseconds of uptime, and one token is added per interval.
     */
    public RateLimiter(int capacity, int interval) {
        this.capacity = capacity;
        this.refillIntervalMs = interval;
    }

    /**
     * return how many tokens we can acquire right now
     * @return number of tokens we can acquire right now
     */
    public int getAvailableTokens() {
        // Tokens are derived from elapsed time rather than stored. With capacity 5 and a 60000 ms
        // interval, 150000 ms elapsed gives 2 tokens.
        long t = SystemClock.uptimeMillis() - lastRefill;
        return Math.min(capacity, (int) (t / refillIntervalMs));
    }

    /**
     * fetch the specified amount of tokens if available
     * @param n token amount
     * @return the token amount acquired in this operation
     */
    public int consume(int n) {
        int available = getAvailableTokens();
        if (n > available) {
            n = available;
        }
        // bucket is full: restart the refill clock from now
        if (available == capacity) {
            // Time beyond a full bucket is dropped. With capacity 5 and n = 1, lastRefill becomes
            // now minus 4 intervals, leaving 4 tokens.
            lastRefill = SystemClock.uptimeMillis() - (capacity - n) * refillIntervalMs;
        }
        else {
            // Moves forward by whole intervals only, so partial progress toward the next token is
            // kept.
            lastRefill += (long) (refillIntervalMs * n);
        }
        return n;
    }

    public boolean tryAcquire() {
        int acquired = consume(1);
        return acquired == 1;
    }

}
