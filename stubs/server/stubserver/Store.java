// Part of the stand-in servers (stubs/server): the in-memory data that the API, upload and push
// servers share. It starts from a JSON data file (users, videos, hashtags, follows, likes,
// comments, notices and the lists the app reads: music, stickers, operate configs, trumpets, countries,
// activities, Facebook accounts, update, remote config) and changes with every request. Counts, flags, ranks and notices are
// computed from it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    interface NoticeListener {
        void onNotice(String uid, JsonObject notice);
    }

    final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> videos = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> hashtags = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> comments = new LinkedHashMap<String, JsonObject>();
    final Set<String> follows = new HashSet<String>();          // "a>b": a follows b
    final Map<String, Long> likes = new HashMap<String, Long>(); // "uid|vid" -> like time (s)
    final Set<String> blocks = new HashSet<String>();           // "a>b": a blocked b
    final Set<String> notInterested = new HashSet<String>();    // "uid|vid"
    final Map<String, List<JsonObject>> notices = new HashMap<String, List<JsonObject>>();
    final Map<String, Integer> commentConfig = new HashMap<String, Integer>();
    final Map<String, String> clientUid = new HashMap<String, String>();
    final Set<String> setupClients = new HashSet<String>();
    final List<String> logs = new ArrayList<String>();
    final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    /** Lists read as they are: music_tabs, music, stickers, operate, trumpets, webviews, activities, facebook_accounts. */
    final JsonObject lists = new JsonObject();
    JsonObject countries = new JsonObject();
    JsonObject update = new JsonObject();
    /** Remote config (AppConfig keys and values) that /v1/config hands out besides the servers' own. */
    JsonObject config = new JsonObject();
    final File fileDir;
    /** The data file's own files (music, sticker zips), in the folder files/ beside it. */
    File sampleDir;
    String apiBase = "";
    String uploadBase = "";
    String pushAddress = "";
    NoticeListener noticeListener;
    private long nextId = 100000;

    Store(File fileDir) {
        this.fileDir = fileDir;
        fileDir.mkdirs();
    }

    synchronized void load(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)
                .replace("{{api}}", apiBase).replace("{{upload}}", uploadBase);
        sampleDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        for (JsonElement e : arr(root, "users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "uid"), u);
        }
        for (JsonElement e : arr(root, "videos")) {
            JsonObject v = e.getAsJsonObject();
            videos.put(str(v, "id"), v);
        }
        for (JsonElement e : arr(root, "hashtags")) {
            JsonObject h = e.getAsJsonObject();
            hashtags.put(str(h, "id"), h);
        }
        for (JsonElement e : arr(root, "follows")) {
            follows.add(e.getAsJsonArray().get(0).getAsString() + ">" + e.getAsJsonArray().get(1).getAsString());
        }
        long now = now();
        for (JsonElement e : arr(root, "likes")) {
            likes.put(e.getAsJsonArray().get(0).getAsString() + "|" + e.getAsJsonArray().get(1).getAsString(), now);
        }
        for (JsonElement e : arr(root, "comments")) {
            JsonObject c = e.getAsJsonObject();
            addComment(str(c, "vid"), str(c, "uid"), str(c, "body"), str(c, "ref"));
        }
        // Notices as the server sends them, of any mtype, each with "uid": the user it is for.
        for (JsonElement e : arr(root, "notices")) {
            JsonObject n = e.getAsJsonObject();
            String uid = str(n, "uid");
            n.remove("uid");
            n.addProperty("seq", newId());
            n.addProperty("ctime", String.valueOf(now));
            notices.computeIfAbsent(uid, k -> new ArrayList<JsonObject>()).add(0, n);
        }
        for (String key : new String[]{"music_tabs", "music", "stickers", "operate", "trumpets", "webviews", "activities", "facebook_accounts"}) {
            lists.add(key, arr(root, key));
        }
        if (root.has("countries")) {
            countries = root.getAsJsonObject("countries");
        }
        if (root.has("config")) {
            config = root.getAsJsonObject("config");
        }
        if (root.has("update")) {
            update = root.getAsJsonObject("update");
        }
    }

    static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized String newId() {
        return String.valueOf(++nextId);
    }

    /** The user that a request's uid and ticket name, or null for a guest of no account. */
    synchronized JsonObject me(Request r) {
        JsonObject u = users.get(r.get("uid"));
        if (u == null || !str(u, "ticket").equals(r.get("ticket")) || str(u, "ticket").isEmpty()) {
            return null;
        }
        if (!r.get("clientid").isEmpty()) {
            clientUid.put(r.get("clientid"), str(u, "uid"));
        }
        return u;
    }

    synchronized JsonObject createUser(String nickname, String identityType) {
        JsonObject u = new JsonObject();
        u.addProperty("uid", newId());
        u.addProperty("nickname", nickname);
        u.addProperty("identity_type", identityType);
        u.addProperty("gender", "");
        u.addProperty("biography", "");
        u.addProperty("birthday", "");
        users.put(str(u, "uid"), u);
        return u;
    }

    synchronized String issueTicket(JsonObject u) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        u.addProperty("ticket", ticket);
        return ticket;
    }

    boolean isFollowing(String a, String b) {
        return follows.contains(a + ">" + b);
    }

    boolean isBlocked(String a, String b) {
        return blocks.contains(a + ">" + b);
    }

    boolean isLiked(String uid, String vid) {
        return likes.containsKey(uid + "|" + vid);
    }

    int likeCount(String vid) {
        int n = 0;
        for (String k : likes.keySet()) {
            if (k.endsWith("|" + vid)) {
                n++;
            }
        }
        return n;
    }

    int commentCount(String vid) {
        int n = 0;
        for (JsonObject c : comments.values()) {
            if (str(c, "vid").equals(vid)) {
                n++;
            }
        }
        return n;
    }

    List<String> followersOf(String uid) {
        List<String> out = new ArrayList<String>();
        for (String f : follows) {
            if (f.endsWith(">" + uid)) {
                out.add(f.substring(0, f.indexOf('>')));
            }
        }
        return out;
    }

    List<String> followingOf(String uid) {
        List<String> out = new ArrayList<String>();
        for (String f : follows) {
            if (f.startsWith(uid + ">")) {
                out.add(f.substring(f.indexOf('>') + 1));
            }
        }
        return out;
    }

    /** Videos that are not deleted, newest first. */
    synchronized List<JsonObject> liveVideos() {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject v : videos.values()) {
            if (!v.has("deleted")) {
                out.add(0, v);
            }
        }
        out.sort((a, b) -> Long.compare(b.has("create_time") ? b.get("create_time").getAsLong() : 0,
                a.has("create_time") ? a.get("create_time").getAsLong() : 0));
        return out;
    }

    synchronized JsonObject addComment(String vid, String uid, String body, String ref) {
        JsonObject c = new JsonObject();
        c.addProperty("cid", newId());
        c.addProperty("vid", vid);
        c.addProperty("uid", uid);
        c.addProperty("body", body);
        c.addProperty("tm", String.valueOf(now()));
        JsonObject parent = comments.get(ref);
        if (parent != null) {
            String root = str(parent, "root");
            c.addProperty("root", root.isEmpty() ? str(parent, "cid") : root);
            c.addProperty("replyto", str(parent, "uid"));
        }
        comments.put(str(c, "cid"), c);
        return c;
    }

    /** Adds a notice for uid (none for one's own acts) and tells the push server. */
    synchronized void notice(String uid, int mtype, JsonObject from, JsonObject item, JsonObject content) {
        if (uid.isEmpty() || (from != null && str(from, "uid").equals(uid)) || !users.containsKey(uid)) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("mtype", mtype);
        n.addProperty("seq", newId());
        n.addProperty("ctime", String.valueOf(now()));
        JsonArray u = new JsonArray();
        if (from != null) {
            JsonObject f = new JsonObject();
            f.addProperty("uid", str(from, "uid"));
            f.addProperty("nickname", str(from, "nickname"));
            f.addProperty("avatar_url", str(from, "avatar_url"));
            u.add(f);
        }
        n.add("user", u);
        if (item != null) {
            n.add("item", item);
        }
        // The reminder's text: who did it, and what.
        JsonObject text = content != null ? content.deepCopy() : new JsonObject();
        text.addProperty("title", from != null ? str(from, "nickname") : "Vadda");
        String[] acts = {"", "posted a new video", "liked your video", "commented: ", "replied: ", "started following you"};
        text.addProperty("desc", (mtype < acts.length ? acts[mtype] : "") + str(text, "body"));
        n.add("content", text);
        List<JsonObject> list = notices.get(uid);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            notices.put(uid, list);
        }
        // Follows, and likes of one video, gather on the newest notice of their kind until it is
        // handed out as a reminder ("2 Users followed you").
        JsonObject head = list.isEmpty() ? null : list.get(0);
        if (from != null && (mtype == 2 || mtype == 5) && head != null && !head.has("notified")
                && head.get("mtype").getAsInt() == mtype
                && (item == null || (head.has("item") && str(head.getAsJsonObject("item"), "id").equals(str(item, "id"))))) {
            head.getAsJsonArray("user").addAll(u);
            head.add("content", text);
            n = head;
        } else {
            list.add(0, n);
        }
        if (noticeListener != null) {
            noticeListener.onNotice(uid, n);
        }
    }

    /** Saves an uploaded file under a new name and gives its URL on the given server. */
    synchronized String saveFile(String base, String name, byte[] data) throws IOException {
        String stored = newId() + "_" + new File(name).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(fileDir, stored).toPath(), data);
        return base + "/files/" + stored;
    }
}
