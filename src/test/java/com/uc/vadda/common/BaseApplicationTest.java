/*
 * Starts a fresh BaseApplication as if it were running in a named process and checks how it sets
 * up UploadConfig. startIn makes the shadow ActivityManager list one process with the given name
 * and this pid, calls attachBaseContext by reflection, and then calls onCreate. ProcessUtils
 * caches the process name and type. BaseApplication's static fields, AppGlobals, UploadConfig and
 * Analytics's sink keep what the last app set. So forgetProcess clears the cache, and
 * backToTheMainProcess puts the main application back in every one of them after the test.
 */
package com.uc.vadda.common;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.lanreza.rainbow.UploadConfig;
import com.uc.vadda.util.ProcessUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.HashMap;

/** The upload process (:rainbow) sets up the upload SDK with request signing; the :channel process does not. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    private BaseApplication startIn(String processName) {
        // The cache is cleared first so ProcessUtils looks the process up again instead of
        // returning the previous name.
        forgetProcess();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(processName, android.os.Process.myPid(), null)));
        BaseApplication app = new BaseApplication();
        // attachBaseContext is protected, hence the reflective call. It runs before onCreate so
        // the app has a base context.
        ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    /** ProcessUtils keeps the process it found, and the app keeps itself: the other tests run in the main process's app. */
    private final Object mainSink = ReflectionHelpers.getField(Analytics.getInstance(), "sink");

    @After
    public void backToTheMainProcess() {
        // Restoring mainSink undoes whatever sink the test's started apps left on the Analytics
        // singleton.
        ReflectionHelpers.setField(Analytics.getInstance(), "sink", mainSink);
        forgetProcess();
        android.app.Application main = RuntimeEnvironment.getApplication();
        // Putting the main application back in these static fields replaces what the last started
        // app stored there.
        ReflectionHelpers.setStaticField(BaseApplication.class, "instance", main);
        ReflectionHelpers.setStaticField(BaseApplication.class, "appContext", main);
        AppGlobals.init(main, false);
        // UploadConfig is initialised again with the main application, so later tests do not see
        // an app from this test.
        UploadConfig.getInstance().init(main, false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void forgetProcess() {
        // the teardown that follows may look the process up again: it finds the main one
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null)));
        ReflectionHelpers.setStaticField(ProcessUtils.class, "processName", null);
        // The enum class is taken from the field's current value, so UNKNOWN can be set without
        // naming the type. This requires processType to be non-null at this point.
        Class type = ReflectionHelpers.getStaticField(ProcessUtils.class, "processType").getClass();
        ReflectionHelpers.setStaticField(ProcessUtils.class, "processType", Enum.valueOf(type, "UNKNOWN"));
    }

    @Test
    public void uploadProcessSetsUpSignedUploadsAndChannelProcessDoesNot() {
        BaseApplication upload = startIn("com.uc.vadda:rainbow");
        assertSame(upload, UploadConfig.getInstance().getApplication());
        // process on two empty maps returns a map containing a sign key, which shows that signing
        // was set up in the :rainbow process.
        assertTrue(UploadConfig.getInstance().process(new HashMap<>(), new HashMap<>()).containsKey("sign"));

        BaseApplication channel = startIn("com.uc.vadda:channel");
        // The :channel app does not replace the application that UploadConfig already holds.
        assertNotSame(channel, UploadConfig.getInstance().getApplication());
    }
}
