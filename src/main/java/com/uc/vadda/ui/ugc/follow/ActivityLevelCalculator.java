/*
 * Ranks how deep the open screens go by walking the activity stack held by BaseApplication and
 * returning the highest rank found, so callers compare one number instead of inspecting
 * activities.
 */
package com.uc.vadda.ui.ugc.follow;

import android.app.Activity;
import android.app.Application;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.UGCSearchActivity;
import com.uc.vadda.ui.ugc.im.ui.main.IMActivity;
import com.uc.vadda.ui.ugc.topic.TopicActivity;

public class ActivityLevelCalculator {
    /**
     * Walks every activity. A stack holding a MainActivity outside the discover scene and a
     * TopicActivity yields max(1, 3) = 3. An empty stack yields 0, and activities of any other
     * type count as 0.
     */
    public static int computeLevel(Application application) {
        try {
            if (application instanceof BaseApplication) {
                BaseApplication baseApplication = (BaseApplication) application;
                Iterable<Activity> activityStack = baseApplication.getActivityStack();
                int result = 0;
                for (Activity activity : activityStack) {
                    if (activity instanceof IMActivity) {
                        // IMActivity outranks every other type, so the walk stops here at once.
                        return 6;
                    }
                    int current = 0;
                    if (activity instanceof UGCMeFollowActivity) {
                        current = 5;
                    } else if (activity instanceof UGCSearchActivity) {
                        current = 4;
                    } else if (activity instanceof TopicActivity) {
                        current = 3;
                    } else if (activity instanceof MainActivity) {
                        if ("UGCVideoDiscover".equals(((MainActivity) activity).getCurrentScene())) {
                            current = 2;
                        } else {
                            current = 1;
                        }
                    }
                    if (current > result) {
                        result = current;
                    }
                }
                return result;
            }
        } catch (Exception e) {
        }
        // Reached when the application is not a BaseApplication or the walk throws.
        return 999;
    }
}
