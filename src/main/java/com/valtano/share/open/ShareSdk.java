/*
 * Holds process-wide SDK state: the application context, a map of platform settings read from an
 * XML file in assets, and the NetworkDispatcher thread. sdkInitialize(context, network) must run
 * on the main thread; it sets the context and starts config loading once, then creates and starts
 * a dispatcher for ShareRequest.sendRequest to use. Config parsing happens later on a separate
 * HandlerThread, so the map may still be empty right after initialization. availableSdkCongfig
 * tells callers whether a PlatformInfo entry has arrived.
 */
package com.valtano.share.open;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.valtano.share.core.util.PlatformUtil;
import com.valtano.share.net.NetworkDispatcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ShareSdk {

    private static Context appContext;
    private static Boolean initialized = false;
    private static Congfig config = null;
    private static ConcurrentHashMap<String, HashMap<String, String>> platformConfigs = new ConcurrentHashMap<>();

    private static NetworkDispatcher networkDispatcher;

    public static NetworkDispatcher getNetworkDispatcher() {
        return networkDispatcher;
    }

    public static synchronized void sdkInitialize(Context context, INetWork network) {
        if (!PlatformUtil.isMainThread()) {//ShareSdk的环境变量初始化必须是在主线程里
            throw new RuntimeException("ShareSdk.sdkInitialize must call in main UI");
        }
        sdkInitialize(context);
        // A new dispatcher is created on every call of this overload, unlike the context and
        // config, which the guarded overload sets up only once.
        networkDispatcher = new NetworkDispatcher(network);
        networkDispatcher.start();
    }

    public static synchronized void sdkInitialize(Context context) {
        if (!isSdkInitialized()) {
            appContext = context.getApplicationContext();
            ShareSdk.loadConfig();
            // The SDK counts as initialized as soon as the read is queued, not when parsing
            // finishes.
            initialized = true;
        }
    }

    public static Boolean isSdkInitialized() {
        return initialized;
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    public static ConcurrentHashMap<String, HashMap<String, String>> getPlatformCongfigs() {
        return platformConfigs;

    }

    private static HashMap getPlatformConfig(String name) {
        HashMap tempConfig = null;
        if (!TextUtils.isEmpty(name)) {
            tempConfig = platformConfigs.get(name);
        }
        return tempConfig;
    }

    /**
     * Returns null when name is empty, when no tag of that name was parsed, or when that tag lacks
     * the attribute.
     */
    public static String getPlatformParams(String name, String key) {
        HashMap mMap = getPlatformConfig(name);
        return mMap != null ? (String) mMap.get(key) : null;
    }

    public static boolean availableSdkCongfig() {
        // True only once the map is nonempty and holds a PlatformInfo entry; after a failed parse
        // the map is cleared, so this returns false.
        return platformConfigs.size() > 0 && platformConfigs.containsKey("PlatformInfo");
    }

    public static void loadConfig() {
        //读取配置XML文件的线程并不会影响主线程sdk的初始化
        if (config == null) {
            config = new Congfig("ShareSdkConfig.xml");
        }
        config.readConfig();
    }

    public final static class Congfig {
        private HandlerThread thread = new HandlerThread("SdkConfigThread", 10);
        private Handler handler;
        private String configFileName;

        public Congfig(String configFileName) {
            thread.start();
            this.handler = new Handler(thread.getLooper());
            this.configFileName = configFileName;
        }

        public void readConfig() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                        pullParserFactory.setNamespaceAware(true);
                        XmlPullParser parser = pullParserFactory.newPullParser();
                        // Needs appContext, which sdkInitialize sets before calling loadConfig. The
                        // name is resolved inside the assets folder.
                        InputStream inputStream = getApplicationContext().getAssets().open(configFileName);
                        parser.setInput(inputStream, "utf-8");
                        int eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    String tagName = parser.getName();
                                    // Each start tag becomes one entry keyed by its tag name,
                                    // mapping attribute names to trimmed values. For example, a
                                    // tag PlatformInfo with attribute key=" v " yields
                                    // PlatformInfo -> {key=v}. A tag with no attributes stores an
                                    // empty map, and a later tag with the same name replaces the
                                    // earlier entry.
                                    HashMap temp = new HashMap<String, String>();
                                    int att_count = parser.getAttributeCount();
                                    for (int i = 0; i < att_count; i++) {
                                        String attr_name = parser.getAttributeName(i);
                                        String attr_value = parser.getAttributeValue(i).trim();
                                        temp.put(attr_name, attr_value);
                                    }
                                    platformConfigs.put(tagName, temp);
                                    break;
                                default:
                                    break;
                            }
                            eventType = parser.next();
                        }
                        inputStream.close();
                    } catch (Throwable e) {
                        // Any error, including a missing asset file, discards everything parsed so
                        // far, so no partial configuration is left behind.
                        platformConfigs.clear();
                    } finally {
                        // The thread stops after this one read, whatever the outcome.
                        thread.quit();
                    }
                }
            });
        }
    }
}
