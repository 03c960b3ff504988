/*
 * Covers two location paths. A last known fix simulated on the shadow LocationManager is read by a
 * fresh LocationResolver and must show up as lat and lon in RequestParams.createDefault(). A
 * GmsLocationTracker that is stopped and started again must still deliver exactly one fix per
 * location to its listener.
 */
package com.uc.vadda.manager.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.uc.vadda.network.RequestParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's last known fix becomes the lat and lon of every request. */
@RunWith(RobolectricTestRunner.class)
public class LocationResolverTest {

    @Test
    public void lastKnownFixLandsInRequestParameters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(28.61);
        fix.setLongitude(77.21);
        // The fix is stamped with the current time, so it is as recent as the test itself.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        // the resolver keeps the first Application it meets; each test has a new one
        Field instance = LocationResolver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        // refresh must run before createDefault, since the parameters are read afterwards and the
        // fix has to have reached the resolver by then.
        LocationResolver.getInstance(app).refresh();

        Map<String, String> params = RequestParams.createDefault().getParams();
        // The values are compared as strings, so 28.61 must come out without extra digits or
        // rounding.
        assertEquals("28.61", params.get("lat"));
        assertEquals("77.21", params.get("lon"));
    }

    @Test
    public void playServicesTrackingGetsAFixAgainAfterAStopAndStart() {
        Application app = RuntimeEnvironment.getApplication();
        List<Location> fixes = new ArrayList<>();
        // fixes::add records every fix the tracker delivers, so the final count shows how many
        // listeners are still registered.
        GmsLocationTracker tracker = new GmsLocationTracker(fixes::add);
        tracker.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The stop and second start check that a restart registers again without leaving the first
        // registration behind.
        tracker.stop();
        tracker.start();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.61);
        fix.setLongitude(77.21);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // One fix gives exactly one callback; a leftover registration from the first start would
        // make this 2, and a failed re-registration would make it 0.
        assertEquals(1, fixes.size());
        tracker.stop();
    }
}
