/*
 * Once registered with the Application, receives every activity's lifecycle and keeps all live
 * activities, in creation order, in one process-wide stack. A created activity is pushed with a
 * swipe-back layout if its class carries @ParallaxBack and is not excluded, and with null
 * otherwise. During a swipe, the layout asks for the activity just before its own in the stack and
 * draws that activity's window behind the content. Destroyed activities leave the stack, so the
 * activity found below is a live one.
 */
package com.uc.vadda.parallaxbacklayout;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.uc.vadda.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the stack of live activities. Each activity marked @ParallaxBack, unless listed by
 * addBesidesActivity, gets a ParallaxBackLayout that shows the activity below it while swiping.
 */
public class ParallaxHelper implements Application.ActivityLifecycleCallbacks {

    private static final ParallaxHelper instance = new ParallaxHelper();
    private final LinkedStack<Activity, ParallaxBackLayout> stack = new LinkedStack<Activity, ParallaxBackLayout>();
    private final Set<Class<? extends Activity>> besides = new HashSet<Class<? extends Activity>>();

    public static ParallaxHelper getInstance() {
        return instance;
    }

    /** Activities of this class keep no swipe-back layout. */
    public void addBesidesActivity(Class<? extends Activity> activityClass) {
        besides.add(activityClass);
    }

    public static ParallaxBackLayout getParallaxBackLayout(Activity activity) {
        return activity == null ? null : (ParallaxBackLayout) activity.findViewById(R.id.pllayout);
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        ParallaxBackLayout layout = null;
        // The annotation is inherited, so subclasses qualify too. The exclusion set matches the
        // exact class only, so a subclass of an excluded class still gets a layout.
        if (activity.getClass().isAnnotationPresent(ParallaxBack.class) && !besides.contains(activity.getClass())) {
            layout = new ParallaxBackLayout(activity);
            layout.setId(R.id.pllayout);
            layout.setBackgroundView(new ParallaxBackLayout.IBackgroundView() {
                @Override
                public android.view.View getBackgroundView() {
                    // Looked up at drag time rather than now, so it follows the stack as it stands
                    // then. The first activity has none below, and its layout then ignores
                    // touches.
                    Activity below = stack.before(activity);
                    return below == null ? null : below.getWindow().getDecorView();
                }
            });
            layout.attachToActivity(activity);
        }
        // Every activity is pushed, even one without a layout, so it can still serve as the
        // background for the activity above it.
        stack.put(activity, layout);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stack.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
