// Stand-in for the app's TCP push and chat server (AppConfig push_tcp_server / chat_tcp_server),
// speaking the framing of com/uc/base/push/tcp: an 8-byte header FE F1, version, flags (0x80 body
// AES-encrypted, 0x40 response, 0x20 heartbeat) and a big-endian body length, then a JSON body.
// It takes both register messages (push: client_id; chat: uid and ticket), answers heartbeats and
// sends its own, sends usermsgnotify when a user gets a notice (or on demand), and relays
// send_message from one user as push_message to the other, with send_message_result to the
// sender; a message waits for a receiver that is away until the receiver acknowledges it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static stubserver.Store.str;

final class PushServer {

    static final int FLAG_ENCRYPTED = 0x80;
    static final int FLAG_RESPONSE = 0x40;
    static final int FLAG_HEARTBEAT = 0x20;

    private final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        volatile String uid = "";
        volatile String clientId = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int flags, String body) throws IOException {
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            byte[] header = {(byte) 0xFE, (byte) 0xF1, 1, (byte) flags,
                    (byte) (b.length >>> 24), (byte) (b.length >>> 16), (byte) (b.length >>> 8), (byte) b.length};
            out.write(header);
            out.write(b);
            out.flush();
        }

        String userId() {
            if (!uid.isEmpty()) {
                return uid;
            }
            synchronized (store) {
                String u = store.clientUid.get(clientId);
                return u == null ? "" : u;
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    if ((header[0] & 0xFF) != 0xFE || (header[1] & 0xFF) != 0xF1) {
                        break;
                    }
                    int flags = header[3] & 0xFF;
                    int length = ((header[4] & 0xFF) << 24) | ((header[5] & 0xFF) << 16)
                            | ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
                    if ((flags & FLAG_HEARTBEAT) != 0) {
                        if (length != 0) {
                            break;
                        }
                        if ((flags & FLAG_RESPONSE) == 0) {
                            send(FLAG_RESPONSE | FLAG_HEARTBEAT, null);
                        }
                        continue;
                    }
                    if (length <= 0 || length > (1 << 20)) {
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    JsonObject msg = decode(new String(body, StandardCharsets.UTF_8), flags);
                    if (msg != null) {
                        handle(this, msg);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                conns.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    private final Store store;
    private final ServerSocket serverSocket;
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    private final Map<String, List<JsonObject>> pending = new HashMap<String, List<JsonObject>>();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(StubServers::daemon);
    private volatile boolean running = true;

    PushServer(Store store) throws IOException {
        this.store = store;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    int start() {
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    conns.add(c);
                    Thread t = new Thread(c, "push-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "push-accept");
        accept.setDaemon(true);
        accept.start();
        heartbeat.scheduleAtFixedRate(() -> {
            for (Conn c : conns) {
                try {
                    c.send(FLAG_HEARTBEAT, null);
                } catch (IOException e) {
                    // the reader thread drops it
                }
            }
        }, 60, 60, TimeUnit.SECONDS);
        return serverSocket.getLocalPort();
    }

    void stop() {
        running = false;
        heartbeat.shutdownNow();
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Conn c : conns) {
            try {
                c.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A body is plain JSON, or Base64 of the AES scheme when the flag says so (either is taken). */
    static JsonObject decode(String body, int flags) {
        String text = body.trim();
        if ((flags & FLAG_ENCRYPTED) != 0 && !text.startsWith("{")) {
            String plain = Crypto.decrypt(text);
            if (plain != null) {
                text = plain.trim();
            }
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends usermsgnotify to every connection of the user; true when one was open. */
    boolean notifyUser(String uid, JsonObject body) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "usermsgnotify");
        msg.add("body", body);
        return sendTo(uid, 0, msg);
    }

    private boolean sendTo(String uid, int flags, JsonObject msg) {
        boolean sent = false;
        for (Conn c : conns) {
            if (!uid.isEmpty() && uid.equals(c.userId())) {
                try {
                    c.send(flags, msg.toString());
                    sent = true;
                } catch (IOException e) {
                    // the reader thread drops it
                }
            }
        }
        return sent;
    }

    private void handle(Conn c, JsonObject msg) throws IOException {
        String type = str(msg, "type");
        JsonObject body = msg.has("body") && msg.get("body").isJsonObject() ? msg.getAsJsonObject("body") : new JsonObject();
        switch (type) {
            case "register":
                c.clientId = str(body, "client_id");
                deliverPending(c);
                break;
            case "register_message": {
                synchronized (store) {
                    JsonObject u = store.users.get(str(body, "uid"));
                    boolean ok = u != null && !str(u, "ticket").isEmpty() && str(u, "ticket").equals(str(body, "ticket"));
                    c.uid = ok ? str(u, "uid") : "";
                }
                deliverPending(c);
                break;
            }
            case "send_message":
                sendMessage(c, body);
                break;
            case "push_message_result":
                synchronized (pending) {
                    List<JsonObject> list = pending.get(c.userId());
                    if (list != null) {
                        list.removeIf(p -> str(p.getAsJsonObject("body"), "token").equals(str(body, "token")));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void sendMessage(Conn c, JsonObject body) throws IOException {
        String sender = str(body, "sender");
        String receiver = str(body, "receiver");
        long time = System.currentTimeMillis();
        String error = "";
        synchronized (store) {
            if (sender.isEmpty() || !sender.equals(c.userId())) {
                error = "not registered";
            } else if (!store.users.containsKey(receiver)) {
                error = "no such user";
            } else if (store.isBlocked(receiver, sender) || store.isBlocked(sender, receiver)) {
                error = "blocked";
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("type", "send_message_result");
        JsonObject rb = new JsonObject();
        rb.addProperty("token", str(body, "token"));
        rb.addProperty("status", error.isEmpty() ? 1 : 0);
        rb.addProperty("time", String.valueOf(time));
        rb.addProperty("errmsg", error);
        result.add("body", rb);
        c.send(FLAG_RESPONSE, result.toString());
        if (!error.isEmpty()) {
            return;
        }
        JsonObject push = new JsonObject();
        push.addProperty("type", "push_message");
        JsonObject pb = new JsonObject();
        pb.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        JsonArray data = new JsonArray();
        JsonObject m = new JsonObject();
        m.addProperty("sender", sender);
        m.addProperty("receiver", receiver);
        m.addProperty("content", str(body, "content"));
        m.addProperty("send_time", String.valueOf(time));
        data.add(m);
        pb.add("data", data);
        push.add("body", pb);
        synchronized (pending) {
            List<JsonObject> list = pending.get(receiver);
            if (list == null) {
                list = new ArrayList<JsonObject>();
                pending.put(receiver, list);
            }
            list.add(push);
        }
        sendTo(receiver, 0, push);
    }

    private void deliverPending(Conn c) throws IOException {
        List<JsonObject> copy;
        synchronized (pending) {
            List<JsonObject> list = pending.get(c.userId());
            copy = list == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(list);
        }
        for (Iterator<JsonObject> it = copy.iterator(); it.hasNext(); ) {
            c.send(0, it.next().toString());
        }
    }
}
