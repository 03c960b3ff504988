/*
 * Tests RouterManager's navigation by path. Before each test, a loader registers one activity
 * route, /UserInfo, on the shared RouterManager instance. Navigating a Postcard for that path
 * starts TargetActivity with its extras and reports arrival. An unknown path reports the postcard
 * lost and starts nothing.
 */
package com.uc.vadda.router.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.uc.vadda.router.api.model.Postcard;
import com.uc.vadda.router.meta.RouteLoader;
import com.uc.vadda.router.meta.RouteMeta;
import com.uc.vadda.router.meta.RouteType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouterManagerTest {

    /**
     * A bare Activity subclass that serves only as a route destination.
     */
    public static class TargetActivity extends Activity {
    }

    private Activity host;

    @Before
    public void loadRoutes() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The loader adds no interceptors and maps only /UserInfo to TargetActivity.
        RouterManager.getInstance().registerRouteLoader(new RouteLoader() {
            @Override
            public void loadInterceptors(Map<String, RouteMeta> interceptors) {
            }

            @Override
            public void loadActivities(Map<String, RouteMeta> activities) {
                activities.put("/UserInfo", RouteMeta.create(RouteType.ACTIVITY, TargetActivity.class));
            }
        });
    }

    @Test
    public void knownPathStartsItsActivityWithTheExtras() {
        // One-element arrays let the anonymous callbacks hand the postcard back to the test, since
        // captured locals must be effectively final.
        final Postcard[] arrived = new Postcard[1];
        RouterManager.getPostcard("/UserInfo").withParam("user_id", "42").withInt("tab", 1)
                .navigate(host, -1, new NavigationCallback() {
                    @Override
                    public void onArrival(Postcard postcard) {
                        arrived[0] = postcard;
                    }

                    @Override
                    public void onLost(Postcard postcard) {
                    }
                });
        // The checks follow navigate directly, so the activity start and the onArrival call both
        // happen before navigate returns.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(TargetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("user_id"));
        assertEquals(1, started.getIntExtra("tab", 0));
        assertEquals(TargetActivity.class, arrived[0].getRouteMeta().getDestination());
    }

    @Test
    public void unknownPathIsReportedLostAndStartsNothing() {
        final Postcard[] lost = new Postcard[1];
        Postcard card = RouterManager.getPostcard("/Nowhere");
        card.navigate(host, -1, new NavigationCallback() {
            @Override
            public void onArrival(Postcard postcard) {
            }

            @Override
            public void onLost(Postcard postcard) {
                lost[0] = postcard;
            }
        });
        // onLost receives the very Postcard the test built.
        assertSame(card, lost[0]);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
