/*
 * Runs the app end to end under Robolectric as a single test. It calls the start methods of the
 * stub server classes, applies the settings they return and can sign a robot account in. It then
 * either delivers one broadcast or opens a first screen and follows up to six activity hand-overs.
 * Each hop lets the simulated clock run, creates the services started meanwhile in the run's
 * process, then prints the screen's texts and saves a PNG. Servers, created services and the
 * process name are instance state shared by these steps and released in start's finally block.
 */
package com.uc.vadda.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.uc.vadda.ServerHost;

/**
 * The start command (README "Start"): starts the stand-in servers of stubs/server on loopback,
 * creates the Application, points the app's settings at the servers, opens the launcher activity
 * (or -Dstart.activity=CLASS, or -Dstart.intent=URI), follows each hand-over to the next screen of
 * the app, prints the texts on each screen and saves it to target/start-N-NAME.png.
 * App classes are reached by name, so this compiles while they are still left out of the build;
 * what is not in the build yet is named and ends the run, a crash of the app fails it.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {
    /**
     * Read relative to the working directory, so the run must start in the module root.
     */
    private static final String MANIFEST = "src/main/AndroidManifest.xml";
    private static final String APP_CONFIG = "com.uc.vadda.common.AppConfig";
    /** Simulated time a screen gets to hand over, in steps of STEP_MS. */
    private static final int STEPS = 40, STEP_MS = 250;

    /** Robolectric creates the manifest's Application; while it is left out of the build, a plain one stands in. */
    public static class Runner extends RobolectricTestRunner {
        /**
         * Injects config() as the global config provider, so every class run by this runner gets
         * the Application chosen there.
         */
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class, Runner::config).build());
        }

        /**
         * Looks for the manifest's application class as a .class resource, e.g. com.x.App as
         * com/x/App.class. If it is found, the default config lets Robolectric build it from the
         * manifest; otherwise android.app.Application is forced, and so it is when the manifest
         * gives no name.
         */
        private static Config config() {
            String app = manifestApplication();
            boolean inBuild = app != null && Runner.class.getClassLoader().getResource(app.replace('.', '/') + ".class") != null;
            return inBuild ? new Config.Builder().build() : new Config.Builder().setApplication(Application.class).build();
        }
    }

    private final List<Closeable> servers = new ArrayList<>();
    /**
     * Every value a start method returned; deliver searches these for a notifyUser(String) method.
     */
    private final List<Object> serverObjects = new ArrayList<>();
    /** The services this run created, by class name, and the process the run stands for. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The process name a started service must declare (or leave null) to be created. start sets it
     * to the package name, and deliver may replace it with the receiver's.
     */
    private String process;
    private int shots;

    @Test
    public void start() throws Throwable {
        try {
            // Servers start before getApplication, which under lazy loading creates the
            // Application; the settings are written through AppConfig only after it exists.
            Map<String, String> settings = startServers();
            Application app = RuntimeEnvironment.getApplication();
            String appName = manifestApplication();
            if (app.getClass().getName().equals(appName)) {
                say("application " + appName + " created");
            } else {
                say("note: " + appName + " is not in the build yet; a plain android.app.Application stands in");
            }
            applySettings(settings);
            ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // free disk space, as on a device
            // Returns null unless -Dstart.user is set and a server supplied config_domain_app;
            // deliver uses the uid only to wait for a push notification.
            String uid = signIn(settings.get("config_domain_app"), System.getProperty("start.user", "").trim());
            process = app.getPackageName();
            String broadcast = System.getProperty("start.broadcast", "").trim();
            if (!broadcast.isEmpty()) {
                deliver(app, new Intent(broadcast).setPackage(app.getPackageName()), uid);
                return;
            }
            Intent intent = firstIntent(app);
            ActivityController<? extends Activity> previous = null;
            // At most six screens open. The chain ends early when no hand-over happens (intent
            // null) or when open refuses the intent.
            for (int hop = 0; intent != null && hop < 6; hop++) {
                ActivityController<? extends Activity> screen = open(app, intent, previous);
                if (screen == null) {
                    break;
                }
                previous = screen;
                // Waiting comes before report, so the screen is captured after its delayed work
                // has run. Services started in that time are created before the next screen opens.
                intent = waitForHandOver(app, screen.get());
                createServices(app);
                report(screen.get());
            }
        } catch (Throwable t) {
            // A class that cannot be loaded, anywhere in the cause chain, ends the run without
            // failing the test; any other throwable is rethrown.
            String missing = missingClass(t);
            if (missing == null) {
                say("stopped: the app crashed");
                throw t;
            }
            say("stopped: " + missing + " is not in the build yet (" + t + ")");
        } finally {
            // Runs on every outcome: services are destroyed first, then servers are closed.
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            for (Closeable server : servers) {
                server.close();
            }
        }
    }

    /**
     * Calls each public static no-argument start() or startAll() of the classes in stubs/server.
     * A returned Map holds the settings (AppConfig keys) that point the app at the server; a returned
     * Closeable is closed at the end.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> startServers() throws Exception {
        // Insertion order is kept, and a key returned by a later server overrides an earlier one.
        // The sorted file list therefore decides conflicts, the same way on every run.
        Map<String, String> settings = new java.util.LinkedHashMap<>();
        Path dir = Paths.get("stubs/server");
        List<Path> sources = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".java")).sorted().forEach(sources::add);
            }
        }
        for (Path source : sources) {
            // The class name is the file's package declaration plus its file name, e.g. package
            // stubserver and Foo.java in any subfolder give stubserver.Foo. The class must be
            // compiled on the test classpath.
            Matcher pkg = Pattern.compile("(?m)^package\\s+([\\w.]+)\\s*;").matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
            String name = (pkg.find() ? pkg.group(1) + "." : "") + source.getFileName().toString().replace(".java", "");
            Class<?> type = Class.forName(name);
            if (type.isAnnotationPresent(Implements.class)) {
                continue; // a Robolectric shadow, registered in robolectric.properties
            }
            for (Method m : type.getDeclaredMethods()) {
                // Only methods declared on the class itself count, and a class with both start()
                // and startAll() has both called.
                if ((m.getName().equals("start") || m.getName().equals("startAll")) && m.getParameterCount() == 0
                        && Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
                    Object server = m.invoke(null);
                    say("stand-in " + name + "." + m.getName() + "() started" + (server instanceof Map ? " " + server : ""));
                    if (server instanceof Map) {
                        settings.putAll((Map<String, String>) server);
                    }
                    if (server instanceof Closeable) {
                        servers.add((Closeable) server);
                    }
                    serverObjects.add(server);
                }
            }
        }
        if (servers.isEmpty() && settings.isEmpty()) {
            say("no stand-in servers: stubs/server has no public static start() yet, so the app's requests go unanswered");
        }
        return settings;
    }

    /**
     * Applies each setting in order. A key naming a public static field as package.Class.field
     * sets that field, e.g. com.uc.vadda.network.ApiUrls.apiHost; any other key goes to
     * AppConfig.writeValue.
     */
    private static void applySettings(Map<String, String> settings) throws Exception {
        if (settings.isEmpty()) {
            return;
        }
        Method write;
        try {
            write = Class.forName(APP_CONFIG).getMethod("writeValue", String.class, String.class);
        } catch (ClassNotFoundException e) {
            say("note: settings not applied, " + APP_CONFIG + " is not in the build yet");
            return;
        }
        for (Map.Entry<String, String> e : settings.entrySet()) {
            Field field = staticField(e.getKey());
            if (field != null) {
                // The value is a String, so the field must accept one; Field.set throws
                // IllegalArgumentException otherwise.
                field.set(null, e.getValue());
            } else {
                write.invoke(null, e.getKey(), e.getValue());
            }
            say("setting " + e.getKey() + " = " + e.getValue());
        }
    }

    /**
     * -Dstart.user=ROBOT: signs the run in as the stand-in's robot account, keeping the session where
     * the app reads it (a sign-in that signs in only what the run hands it). Returns the uid, or null.
     */
    private static String signIn(String api, String robot) throws Exception {
        if (robot.isEmpty() || api == null) {
            return null;
        }
        // Posts robot_account as a form body to the robot login of the config domain. optString
        // writes an empty value for any key absent from the reply.
        org.json.JSONObject session = new org.json.JSONObject(ServerHost.post(api + "/v1/user/robotlogin", "robot_account=" + robot));
        Method write = Class.forName(APP_CONFIG).getMethod("writeValue", String.class, String.class);
        for (String key : new String[] {"uid", "ticket", "nickname", "avatar_url", "identity_type"}) {
            write.invoke(null, key, session.optString(key));
        }
        say("signed in as " + robot + " (uid " + session.optString("uid") + ")");
        return session.optString("uid");
    }

    /**
     * Creates each service the app started that runs in the process this run stands for (the app's
     * own, or the receiver's for -Dstart.broadcast) and hands it the start. A service of another
     * process (PushService in :channel, UploadFileService in :rainbow) has its own statics on a
     * device: it is only named here, so it does not take over what this process holds.
     */
    private void createServices(Application app) throws Exception {
        // Drains the queue of started services: each getNextStartedService call removes the intent
        // it returns, so a later call sees only new starts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() == null) {
                continue;
            }
            ServiceInfo info = app.getPackageManager().getServiceInfo(started.getComponent(), 0);
            // A service with no processName counts as running in this run's process.
            if (info.processName != null && !process.equals(info.processName)) {
                say(info.name + " started; it runs in process " + info.processName + ", not in this run's " + process);
                continue;
            }
            // Keeps one controller per class name, so a repeated start reaches the existing
            // instance through startCommand instead of creating another. The startId passed is the
            // number of services created so far.
            ServiceController<? extends Service> service = services.get(info.name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), started).create();
                services.put(info.name, service);
                say("created service " + info.name);
            }
            service.withIntent(started).startCommand(0, services.size());
        }
    }

    /**
     * -Dstart.broadcast=ACTION: delivers the broadcast to the app's receivers, as the system does
     * (BOOT_COMPLETED to PushReceiver), and runs as their process: the services they start are
     * created, and with -Dstart.user the stand-in sends usermsgnotify to the user once the user's
     * push connection is open. Prints the notifications posted meanwhile.
     */
    private void deliver(Application app, Intent broadcast, String uid) throws Exception {
        // Only the first matching receiver's process is adopted, while sendBroadcast reaches all
        // of them.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        if (receivers.isEmpty()) {
            say("stopped: no receiver of the app takes " + broadcast);
            return;
        }
        if (receivers.get(0).activityInfo.processName != null) {
            process = receivers.get(0).activityInfo.processName;
        }
        say("delivering " + broadcast + " to " + receivers.get(0).activityInfo.name + " in process " + process);
        app.sendBroadcast(broadcast);
        // Without a user there is nothing to wait for, so 40 steps run. With one, up to 160 steps
        // (40 s of simulated time) are allowed for the notification.
        boolean notified = uid == null;
        // longer while the user's push connection is not yet known, then time for the polls it starts
        for (int i = 0, end = notified ? STEPS : 4 * STEPS; i < end; i++) {
            // A short real sleep gives the background threads of servers and app time to work
            // while the main looper advances 250 ms of simulated time.
            Thread.sleep(STEP_MS / 5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            createServices(app);
            for (int s = 0; !notified && s < serverObjects.size(); s++) {
                try {
                    // Each server object is asked once per step until one reports true; a class
                    // without notifyUser(String) is passed over through the caught
                    // NoSuchMethodException.
                    notified = (Boolean) serverObjects.get(s).getClass().getMethod("notifyUser", String.class).invoke(serverObjects.get(s), uid);
                } catch (NoSuchMethodException e) {
                    // not a server that notifies
                }
                if (notified) {
                    say("the stand-in sent usermsgnotify to " + uid);
                    // After a notification, the loop runs at least half of STEPS more and at least
                    // STEPS in all. Notified at step 100, end drops from 160 to 120; notified at
                    // step 5, it becomes 40.
                    end = Math.max(STEPS, i + STEPS / 2);
                }
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // A notification is shown by its title and text, else by the texts of its inflated
            // custom content view, else by its ticker text.
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            say("notification: " + (title != null ? title + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    : n.contentView != null ? texts(n.contentView.apply(app, null)) : n.tickerText));
        }
    }

    /** The public static field that a setting named package.Class.field names; null for an AppConfig key. */
    private static Field staticField(String key) {
        // Splits at the last dot into class and field name, e.g. a.b.C.f gives class a.b.C and
        // field f. A key without a dot, an unloadable class, or an absent, non-public or
        // non-static field yields null.
        int dot = key.lastIndexOf('.');
        try {
            Field field = dot < 0 ? null : Class.forName(key.substring(0, dot)).getField(key.substring(dot + 1));
            return field != null && Modifier.isStatic(field.getModifiers()) ? field : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** -Dstart.activity=CLASS (full or starting with "."), -Dstart.intent=URI, else the launcher. */
    private static Intent firstIntent(Application app) throws Exception {
        String activity = System.getProperty("start.activity", "").trim();
        String uri = System.getProperty("start.intent", "").trim();
        if (!activity.isEmpty()) {
            // A leading dot is relative to the package name: .ui.MainActivity becomes the package
            // name followed by .ui.MainActivity.
            String cls = activity.startsWith(".") ? app.getPackageName() + activity : activity;
            return new Intent().setComponent(new ComponentName(app.getPackageName(), cls));
        }
        if (!uri.isEmpty()) {
            return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    /**
     * Resolves the intent to one of the app's activities (an alias keeps its name in the intent), shows
     * it and moves the previous screen on as Android does: paused, stopped, destroyed once finishing.
     */
    private ActivityController<? extends Activity> open(Application app, Intent intent,
            ActivityController<? extends Activity> previous) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = null;
        // An explicit component must be declared in the manifest. An implicit intent must resolve
        // to an activity of this package; otherwise the chain stops, since the screen would leave
        // the app.
        if (intent.getComponent() != null) {
            try {
                info = pm.getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                say("stopped: " + intent.getComponent().getClassName() + " is not an activity of the manifest");
                return null;
            }
        } else {
            ResolveInfo resolved = pm.resolveActivity(intent, 0);
            if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
                say("stopped: no activity of the app takes " + intent + "; it would leave the app");
                return null;
            }
            info = resolved.activityInfo;
            // The resolved name, possibly an alias, is written into the intent, so the new
            // activity sees the component it was started as.
            intent.setComponent(new ComponentName(info.packageName, info.name));
        }
        // For an alias, the target activity's class is instantiated while the intent keeps the
        // alias name.
        String cls = info.targetActivity != null ? info.targetActivity : info.name;
        say("opening " + cls + (cls.equals(info.name) ? "" : " as " + info.name) + " with " + intent);
        Class<? extends Activity> type = Class.forName(cls).asSubclass(Activity.class);
        // Follows Android's lifecycle order: the previous screen is paused before the new one is
        // set up and stopped after. It is destroyed only if it called finish, so a screen left in
        // the back stack stays alive.
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        return screen;
    }

    /** Lets the clock run until the screen starts another activity of the app; returns its intent, or null. */
    private static Intent waitForHandOver(Application app, Activity activity) throws InterruptedException {
        // A screen gets 40 steps of 250 ms to start another activity: 10 s of simulated time and
        // about 2 s of real sleep. The first started intent ends the wait.
        for (int i = 0; i < STEPS; i++) {
            Thread.sleep(STEP_MS / 5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                say(activity.getClass().getSimpleName() + " hands over to " + next
                        + (activity.isFinishing() ? " and finishes" : ""));
                return next;
            }
        }
        return null;
    }

    private void report(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        say("texts on " + activity.getClass().getName() + ":");
        printTexts(root, "  ");
        if (ShadowToast.getTextOfLatestToast() != null) {
            say("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        // An unmeasured decor view gets a 320x480 bitmap, so drawing still has a surface.
        int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is drawn only if it is still showing and belongs to this activity, so
        // a dialog of an older screen stays off this screenshot. It is centred over a translucent
        // black veil.
        if (dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity)) {
            View top = dialog.getWindow().getDecorView();
            say("dialog on top:");
            printTexts(top, "  ");
            canvas.drawColor(0x99000000);
            canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The target folder must already exist, or FileOutputStream throws. The counter is raised
        // before use, so file names start at start-1-.
        File png = new File("target", "start-" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot " + png.getPath() + " (" + w + "x" + h + ")");
    }

    /**
     * Prints a visible subtree depth-first: a TextView's text, or its hint when the text is empty,
     * with line breaks turned to spaces. Any other view prints its content description in
     * brackets, and hidden views are skipped along with their children.
     */
    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                say(indent + shown.toString().replace('\n', ' '));
            }
        } else if (view.getContentDescription() != null) {
            say(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /** The texts of a view not on screen (a notification's), each after a "|". */
    private static String texts(View view) {
        // There is no visibility check here: a layout with texts A and B gives "|A|B", and one
        // without texts gives an empty result.
        String out = view instanceof TextView && ((TextView) view).length() > 0 ? "|" + ((TextView) view).getText() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    private static boolean ownedBy(Context context, Activity activity) {
        // Walks the ContextWrapper base-context chain, since a dialog's context may wrap the
        // activity instead of being the activity itself.
        for (; context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context == activity) {
                return true;
            }
        }
        return false;
    }

    /** The class named in a ClassNotFoundException or NoClassDefFoundError in the cause chain, else null. */
    private static String missingClass(Throwable t) {
        // The first matching throwable in the chain wins. Slashes become dots because a
        // NoClassDefFoundError names a class in internal form, e.g. a/b/C becomes a.b.C.
        for (; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                return String.valueOf(t.getMessage()).replace('/', '.');
            }
        }
        return null;
    }

    /**
     * Takes the first application tag's android:name and the first package attribute, and prefixes
     * a relative name such as .App with the package. Returns null when either is absent or the
     * file cannot be read.
     */
    static String manifestApplication() {
        try {
            String manifest = new String(Files.readAllBytes(Paths.get(MANIFEST)), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<application[^>]*?android:name=\"([^\"]+)\"").matcher(manifest);
            Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (m.find() && p.find()) {
                return m.group(1).startsWith(".") ? p.group(1) + m.group(1) : m.group(1);
            }
        } catch (java.io.IOException e) {
            say("cannot read " + MANIFEST + ": " + e);
        }
        return null;
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
