/*
 * Checks two mappers of microsecond times. A ramp replays a window once per hit. A curve plays one
 * chunk at a third of its speed and squeezes the rest so the total stays the same.
 */
package com.garbeto.media.facade.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Speed ramps (repeat) and duration curves (slow motion) map source times to output times. */
public class TimeMappingTest {
    @Test
    public void rampRepeatsItsWindowOnceForEachHit() {
        SpeedRamp ramp = new SpeedRamp();
        ramp.setStart(1_000_000);
        assertEquals(500_000, ramp.mapTime(500_000));
        assertEquals(1_100_000, ramp.mapTime(1_100_000));
        ramp.hit();
        // One hit moves a time inside the window later by 350,000.
        assertEquals(1_450_000, ramp.mapTime(1_100_000));
        ramp.hit();
        assertEquals(1_950_000, ramp.mapTime(1_100_000));
        // After the window every later frame is shifted by the two extra passes.
        assertEquals(2_650_000, ramp.mapTime(1_600_000));
        assertEquals(1_350_000, ramp.computeDuration());
    }

    @Test
    public void curveSlowsOneChunkThreefoldAndSqueezesTheRest() {
        DurationCurve curve = new DurationCurve();
        curve.setOffset(3_000_000);
        curve.setTotal(15_000_000);
        assertEquals(1_000_000, curve.getChunk());
        // The tripled chunk takes 3,000,000 of the 15,000,000 total, leaving 12,000,000 for
        // 14,000,000 of other source time, so 3,000,000 maps to 3,000,000 × 12/14 = 2,571,428.
        assertEquals(2_571_428, curve.mapTime(3_000_000));
        // Inside the chunk, each source microsecond lasts three: 2,571,428 + 500,000 × 3.
        assertEquals(4_071_428, curve.mapTime(3_500_000));
        assertEquals(15_000_000, curve.mapTime(15_000_000));
    }

    @Test
    public void curveShrinksChunkToFitNearTheEnd() {
        DurationCurve curve = new DurationCurve();
        curve.setOffset(14_400_000);
        curve.setTotal(15_000_000);
        // Only 600,000 remains after the offset, so the chunk shrinks to 200,000, which tripled
        // fills it exactly.
        assertEquals(200_000, curve.getChunk());
    }
}
