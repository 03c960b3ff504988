// Starts the stand-in servers of stubs/server on free loopback ports, in-process (tests and the
// start harness) or alone (main): the API server, the upload server and the TCP push/chat server,
// sharing one in-memory Store loaded from a JSON data file (by default stubs/server/sample-data.json).
//
//   StubServers s = StubServers.start();            // or start(new File("my-data.json"))
//   s (a Map) / s.appSettings() -> AppConfig values that point the app at them
//   s.notifyUser(uid) -> sends usermsgnotify to that user's open push connections
//   s.close()
//
// Alone: mvn -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
//   && java -cp target/test-classes:target/classes:$(cat target/cp.txt) stubserver.StubServers [DATA.json]
package stubserver;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The running servers; as a Map it holds the AppConfig settings that point the app at them. */
public final class StubServers extends AbstractMap<String, String> implements Closeable {

    public static final String DEFAULT_DATA = "stubs/server/sample-data.json";

    public final int apiPort;
    public final int uploadPort;
    public final int pushPort;
    private final Store store;
    private final ApiServer api;
    private final UploadServer upload;
    private final PushServer push;

    private StubServers(File dataFile) throws IOException {
        store = new Store(Files.createTempDirectory("stub-files").toFile());
        api = new ApiServer(store);
        upload = new UploadServer(store, api);
        push = new PushServer(store);
        apiPort = api.start();
        uploadPort = upload.start();
        pushPort = push.start();
        store.apiBase = "http://" + host() + ":" + apiPort;
        store.uploadBase = "http://" + host() + ":" + uploadPort;
        store.pushAddress = host() + ":" + pushPort;
        store.noticeListener = (uid, notice) -> {
            JsonObject body = new JsonObject();
            body.addProperty("uid", uid);
            body.add("mtype", notice.get("mtype"));
            body.add("seq", notice.get("seq"));
            push.notifyUser(uid, body);
        };
        if (dataFile != null) {
            store.load(dataFile);
        }
    }

    /** Starts all three with the default data file (an empty store when it is absent). */
    public static StubServers start() throws IOException {
        File f = new File(DEFAULT_DATA);
        return new StubServers(f.isFile() ? f : null);
    }

    public static StubServers start(File dataFile) throws IOException {
        return new StubServers(dataFile);
    }

    /** Server threads never keep the JVM of a test or run alive. */
    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    public static String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Base URL of the API server, the value for AppConfig config_domain_app. */
    public String apiUrl() {
        return store.apiBase;
    }

    /** Upload URL that /v2/ugc/getuploadurl hands out. */
    public String uploadUrl() {
        return store.uploadBase + "/upload";
    }

    /** "host:port" of the push and chat server. */
    public String pushAddress() {
        return host() + ":" + pushPort;
    }

    /** AppConfig keys and values that point the app at these servers. */
    public Map<String, String> appSettings() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("config_domain_app", apiUrl());
        m.put("push_tcp_server", pushAddress());
        m.put("chat_tcp_server", pushAddress());
        m.put("config_video_report", apiUrl());
        m.put("connectivity_probe_host", host() + ":" + uploadPort);
        // public static host fields of the app (package.Class.field), which the start sets
        m.put("com.uc.vadda.network.ApiUrls.apiHost", apiUrl());
        m.put("com.uc.vadda.network.ApiUrls.testApiHost", apiUrl());
        m.put("com.valtano.share.platform.facebook.protocol.FacebookGraphUrls.host", apiUrl());
        return m;
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return appSettings().entrySet();
    }

    /** Sends usermsgnotify to the user's open push connections; true when one was open. */
    public boolean notifyUser(String uid) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", uid);
        return push.notifyUser(uid, body);
    }

    @Override
    public void close() {
        push.stop();
        upload.stop();
        api.stop();
    }

    public static void main(String[] args) throws Exception {
        StubServers s = args.length > 0 ? start(new File(args[0])) : start();
        System.out.println("api    " + s.apiUrl());
        System.out.println("upload " + s.uploadUrl());
        System.out.println("push   " + s.pushAddress());
        for (Map.Entry<String, String> e : s.appSettings().entrySet()) {
            System.out.println("setting " + e.getKey() + "=" + e.getValue());
        }
        Thread.currentThread().join();
    }
}
