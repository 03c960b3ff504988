// Stand-in for the app's API server (the host that AppConfig config_domain_app names). It answers
// the app's form POSTs under /v1, /v2 and /vc1 from the shared Store, in the envelope the code
// parses ({status, next, data, ...}), with `data` AES-encrypted where the code decrypts it. It
// also serves uploaded files and the data file's own files (/files/NAME), solid placeholder images
// (/img/WxH/RRGGBB.png), the connectivity probe /generate_204, the feedback web form /feedback,
// the video report web form /report and, for Facebook sign-in, the Graph API's /me.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stubserver.Store.arr;
import static stubserver.Store.str;

final class ApiServer {

    interface Handler {
        JsonObject handle(Request r, JsonObject me) throws Exception;
    }

    private static final int PAGE_SIZE = 10;

    private final Store store;
    private final HttpServer server;
    final Map<String, Handler> routes = new HashMap<String, Handler>();

    ApiServer(Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
        server.createContext("/", this::serve);
        register();
    }

    int start() {
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                // uploaded files first, then the sample files shipped beside the data file
                boolean uploaded = new File(store.fileDir, new File(path.substring("/files/".length())).getName()).isFile();
                serveFile(ex, uploaded || store.sampleDir == null ? store.fileDir : store.sampleDir, path);
                return;
            }
            if (path.equals("/generate_204")) {
                Request.send(ex, 204, "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith("/img/")) {
                Request.send(ex, 200, "image/png", placeholder(path));
                return;
            }
            if (path.equals("/feedback")) {
                feedbackPage(ex);
                return;
            }
            if (path.equals("/report")) {
                reportPage(ex);
                return;
            }
            if (path.equals("/me")) {
                graphMe(ex);
                return;
            }
            Handler h = routes.get(path);
            if (h == null) {
                Request.send(ex, 404, "text/plain", ("no such api: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request r = new Request(ex);
            JsonObject resp;
            synchronized (store) {
                resp = h.handle(r, store.me(r));
            }
            Request.send(ex, 200, "application/json; charset=utf-8", resp.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Request.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * /feedback: the web form the app's feedback screen shows (GET, with the app's details in the
     * query), and where that form is sent (POST); the feedback is kept with those details.
     */
    private void feedbackPage(HttpExchange ex) throws IOException {
        Request r = new Request(ex);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Feedback</title></head><body>");
        if ("POST".equals(ex.getRequestMethod())) {
            synchronized (store) {
                store.feedback.add(new HashMap<String, String>(r.fields));
            }
            html.append("<p>Thank you for your feedback.</p>");
        } else {
            html.append("<form method=\"post\" action=\"/feedback\" enctype=\"multipart/form-data\">");
            for (Map.Entry<String, String> f : r.fields.entrySet()) {
                html.append("<input type=\"hidden\" name=\"").append(escape(f.getKey())).append("\" value=\"")
                        .append(escape(f.getValue())).append("\">");
            }
            html.append("<p><select name=\"type\"><option>Problem</option><option>Suggestion</option></select></p>"
                    + "<p><textarea name=\"description\" rows=\"6\" placeholder=\"Tell us more\"></textarea></p>"
                    + "<p><input name=\"contact\" placeholder=\"Email or phone\"></p>"
                    + "<p><input type=\"file\" name=\"image\" accept=\"image/*\"></p>"
                    + "<p><button type=\"submit\">Send</button></p></form>");
        }
        html.append("</body></html>");
        Request.send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * /report: the web form the detail page's report opens (GET, with the video's id in the
     * query), and where that form is sent (POST); the report is kept with the video's id.
     */
    private void reportPage(HttpExchange ex) throws IOException {
        Request r = new Request(ex);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Report</title></head><body>");
        if ("POST".equals(ex.getRequestMethod()) && store.videos.containsKey(r.get("id"))) {
            synchronized (store) {
                store.reports.add(new HashMap<String, String>(r.fields));
            }
            html.append("<p>Thank you, we will review this video.</p>");
        } else {
            html.append("<form method=\"post\" action=\"/report\">")
                    .append("<input type=\"hidden\" name=\"id\" value=\"").append(escape(r.get("id"))).append("\">")
                    .append("<p><select name=\"reason\"><option>Spam</option><option>Violence</option>"
                    + "<option>Nudity</option><option>Other</option></select></p>"
                    + "<p><button type=\"submit\">Report</button></p></form>");
        }
        html.append("</body></html>");
        Request.send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * /me: the Graph API's user of the access token handed in (FacebookGraphUrls points here), as
     * the data file's facebook_accounts list it; any other token gets Graph's OAuth error.
     */
    private void graphMe(HttpExchange ex) throws IOException {
        String token = new Request(ex).get("access_token");
        for (JsonObject account : objects(list("facebook_accounts"))) {
            if (!token.isEmpty() && str(account, "access_token").equals(token)) {
                JsonObject me = account.deepCopy();
                me.remove("access_token");
                Request.send(ex, 200, "application/json; charset=utf-8", me.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Request.send(ex, 400, "application/json; charset=utf-8",
                "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}".getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static void serveFile(HttpExchange ex, File dir, String path) throws IOException {
        File f = new File(dir, new File(path.substring("/files/".length())).getName());
        if (!f.isFile()) {
            Request.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        byte[] body = Files.readAllBytes(f.toPath());
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches() && Long.parseLong(range.group(1)) < body.length) {
            // a resumed or parted download: the asked bytes, as 206 with their Content-Range
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? body.length - 1 : (int) Math.min(body.length - 1, Long.parseLong(range.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            Request.send(ex, 206, type, Arrays.copyOfRange(body, from, to + 1));
            return;
        }
        Request.send(ex, 200, type, body);
    }

    /** /img/WxH/RRGGBB.png: a solid image of that size and colour. */
    private static byte[] placeholder(String path) throws IOException {
        String[] p = path.substring(5).replace(".png", "").split("/");
        String[] wh = p[0].split("x");
        int w = Math.min(2048, Math.max(1, Integer.parseInt(wh[0])));
        int h = Math.min(2048, Math.max(1, Integer.parseInt(wh[1])));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(p.length > 1 ? p[1] : "808080", 16)).getRGB();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- envelope ----

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        return o;
    }

    private static JsonObject fail(int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.addProperty("errmsg", msg);
        return o;
    }

    private static JsonObject enc(JsonElement data) {
        JsonObject o = ok();
        o.addProperty("data", Crypto.encrypt(data.toString()));
        return o;
    }

    private static JsonObject encPage(List<JsonObject> all, Request r, int defSize) {
        return encPage(all, r, defSize, Collections.<String>emptyList());
    }

    /** As encPage, but the items whose id drop names leave their page, which keeps its place in the list. */
    private static JsonObject encPage(List<JsonObject> all, Request r, int defSize, List<String> drop) {
        int page = Math.max(1, r.getInt("page", 1));
        int size = r.getInt("pagesize", defSize);
        if (size <= 0) {
            size = defSize;
        }
        JsonArray data = new JsonArray();
        int from = (page - 1) * size;
        for (int i = from; i < Math.min(all.size(), from + size); i++) {
            if (!drop.contains(str(all.get(i), "id"))) {
                data.add(all.get(i));
            }
        }
        JsonObject o = enc(data);
        o.addProperty("next", from + size < all.size() ? page + 1 : 0);
        o.addProperty("total", all.size());
        return o;
    }

    private static String uid(JsonObject me) {
        return me == null ? "" : str(me, "uid");
    }

    // ---- entity views ----

    /** A notice as its reader gets it: each of its users with rs, "1" if the reader follows that user, else "0". */
    private JsonObject noticeFor(JsonObject me, JsonObject n) {
        JsonObject o = n.deepCopy();
        for (JsonElement u : arr(o, "user")) {
            u.getAsJsonObject().addProperty("rs", store.isFollowing(uid(me), str(u.getAsJsonObject(), "uid")) ? "1" : "0");
        }
        return o;
    }

    private String avatar(JsonObject u) {
        String a = str(u, "avatar_url");
        return a.isEmpty() ? store.apiBase + "/img/120x120/" + color(str(u, "uid")) + ".png" : a;
    }

    private static String color(String id) {
        return String.format("%06X", ((id.hashCode() * 0x9E3779B1) >>> 8 & 0x7F7F7F) | 0x404040);
    }

    JsonObject videoItem(JsonObject v, JsonObject me) {
        String vid = str(v, "id");
        JsonObject up = store.users.get(str(v, "uploader_uid"));
        JsonObject o = new JsonObject();
        o.addProperty("type", "video");
        o.addProperty("id", vid);
        o.addProperty("title", str(v, "title"));
        o.addProperty("view_num", String.valueOf(v.has("view_num") ? v.get("view_num").getAsInt() : 0));
        o.addProperty("share_num", String.valueOf(v.has("share_num") ? v.get("share_num").getAsInt() : 0));
        o.addProperty("like_num", String.valueOf(store.likeCount(vid)));
        o.addProperty("comment_num", String.valueOf(store.commentCount(vid)));
        o.addProperty("uploader_uid", str(v, "uploader_uid"));
        o.addProperty("uploader_name", str(up, "nickname"));
        o.addProperty("uploader_utdid", "");
        o.addProperty("uploader_poster", up == null ? "" : avatar(up));
        o.addProperty("share_url", store.apiBase + "/share/video?id=" + vid);
        o.addProperty("share_msg", str(v, "title"));
        String poster = str(v, "poster");
        o.addProperty("poster", poster.isEmpty() ? store.apiBase + "/img/360x640/" + color(vid) + ".png" : poster);
        o.addProperty("poster_width", v.has("poster_width") ? v.get("poster_width").getAsInt() : 360);
        o.addProperty("poster_height", v.has("poster_height") ? v.get("poster_height").getAsInt() : 640);
        String url = str(v, "url");
        o.addProperty("url", url);
        o.addProperty("s", "");
        o.addProperty("like_flag", me != null && store.isLiked(uid(me), vid) ? "1" : "0");
        o.addProperty("create_time", str(v, "create_time"));
        o.addProperty("follow_flag", me != null && store.isFollowing(uid(me), str(v, "uploader_uid")) ? 1 : 0);
        o.addProperty("support_merge", v.has("support_merge") ? v.get("support_merge").getAsInt() : 1);
        o.addProperty("merge_video_id", str(v, "merge_video_id"));
        JsonObject merged = store.videos.get(str(v, "merge_video_id"));
        o.addProperty("merge_video_uid", str(merged, "uploader_uid"));
        o.addProperty("merge_video_url", str(merged, "url"));
        o.addProperty("merge_lrc_url", "");
        JsonArray media = new JsonArray();
        for (String rate : new String[]{"SD", "LD"}) {
            JsonObject m = new JsonObject();
            m.addProperty("rate", rate);
            m.addProperty("url", url);
            media.add(m);
        }
        o.add("media_urls", media);
        JsonArray wm = new JsonArray();
        JsonObject w = new JsonObject();
        w.addProperty("rate", "mp4_sd_wm");
        w.addProperty("url", url);
        wm.add(w);
        o.add("wm_urls", wm);
        o.add("duet_at_list", new JsonArray());
        o.add("duet_hashtag_list", new JsonArray());
        JsonArray tags = new JsonArray();
        for (JsonElement e : arr(v, "hashtags")) {
            JsonObject h = store.hashtags.get(e.getAsString());
            if (h != null) {
                JsonObject t = new JsonObject();
                t.addProperty("type", "hashtag");
                t.addProperty("tag", "#" + str(h, "tag"));
                t.addProperty("id", str(h, "id"));
                t.addProperty("url", "");
                t.addProperty("is_music", 0);
                tags.add(t);
            }
        }
        o.add("hashtags", tags);
        return o;
    }

    private List<JsonObject> videosOfTag(String hid) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject v : store.liveVideos()) {
            for (JsonElement e : arr(v, "hashtags")) {
                if (e.getAsString().equals(hid)) {
                    out.add(v);
                    break;
                }
            }
        }
        return out;
    }

    /** The id of the hashtag with this tag, in any case; a new tag is made, hosted by uid. */
    String hashtagId(String tag, String uid) {
        for (JsonObject h : store.hashtags.values()) {
            if (str(h, "tag").equalsIgnoreCase(tag)) {
                return str(h, "id");
            }
        }
        JsonObject h = new JsonObject();
        h.addProperty("id", store.newId());
        h.addProperty("tag", tag);
        h.addProperty("host_uid", uid);
        store.hashtags.put(str(h, "id"), h);
        return str(h, "id");
    }

    /** The hashtag's host: its role there is the data's host_identity, else the tag's Creator. */
    private JsonObject hostOf(JsonObject u, String identity, JsonObject me) {
        JsonObject h = new JsonObject();
        h.addProperty("user_id", str(u, "uid"));
        h.addProperty("nickname", str(u, "nickname"));
        h.addProperty("identity", u == null ? "" : identity.isEmpty() ? "Creator" : identity);
        h.addProperty("avatar_url", u == null ? "" : avatar(u));
        h.addProperty("follow_num", store.followingOf(str(u, "uid")).size());
        h.addProperty("followed_num", store.followersOf(str(u, "uid")).size());
        h.addProperty("follow_flag", me != null && store.isFollowing(uid(me), str(u, "uid")) ? 1 : 0);
        return h;
    }

    private JsonObject hashtagItem(JsonObject h, JsonObject me) {
        String hid = str(h, "id");
        List<JsonObject> vs = videosOfTag(hid);
        java.util.Set<String> us = new java.util.HashSet<String>();
        int likes = 0;
        for (JsonObject v : vs) {
            us.add(str(v, "uploader_uid"));
            likes += store.likeCount(str(v, "id"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "hashtag");
        o.addProperty("id", hid);
        o.addProperty("title", str(h, "tag"));
        o.addProperty("hashtag", str(h, "tag"));
        o.addProperty("tag", str(h, "tag"));
        o.addProperty("brief", str(h, "brief"));
        o.addProperty("spec_icon_url", "");
        o.addProperty("share_url", store.apiBase + "/share/hashtag?id=" + hid);
        o.addProperty("share_msg", "#" + str(h, "tag"));
        o.addProperty("videos_total", vs.size());
        o.addProperty("users_total", us.size());
        o.addProperty("like_total", String.valueOf(likes));
        o.addProperty("poster", store.apiBase + "/img/360x360/" + color(hid) + ".png");
        o.addProperty("poster_width", 360);
        o.addProperty("poster_height", 360);
        o.addProperty("merge_video_id", str(h, "merge_video_id"));
        o.addProperty("merge_video_url", str(store.videos.get(str(h, "merge_video_id")), "url"));
        o.addProperty("merge_lrc_url", "");
        o.add("duet_at_list", new JsonArray());
        o.add("duet_hashtag_list", new JsonArray());
        o.add("host", hostOf(store.users.get(str(h, "host_uid")), str(h, "host_identity"), me));
        if (h.has("bgmusic")) {
            o.add("bgmusic", h.get("bgmusic"));
        }
        return o;
    }

    private JsonObject tagEntry(JsonObject h) {
        JsonObject full = hashtagItem(h, null);
        JsonObject t = new JsonObject();
        t.addProperty("type", "hashtag");
        t.addProperty("id", str(h, "id"));
        t.addProperty("tag", str(h, "tag"));
        t.add("videos_total", full.get("videos_total"));
        t.add("users_total", full.get("users_total"));
        return t;
    }

    private JsonObject userEntry(String id, JsonObject me) {
        JsonObject u = store.users.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("type", "user");
        o.addProperty("user_id", id);
        o.addProperty("nickname", str(u, "nickname"));
        o.addProperty("avatar_url", u == null ? "" : avatar(u));
        o.addProperty("follow_flag", me != null && store.isFollowing(uid(me), id) ? 1 : 0);
        o.addProperty("gender", str(u, "gender"));
        o.addProperty("follow_source", "");
        o.addProperty("biography", str(u, "biography"));
        o.addProperty("followed_num", store.followersOf(id).size());
        return o;
    }

    private List<JsonObject> userEntries(List<String> ids, JsonObject me) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (String id : ids) {
            if (store.users.containsKey(id)) {
                out.add(userEntry(id, me));
            }
        }
        return out;
    }

    /** The login answer: the user's fields at the top level of the envelope. */
    private JsonObject session(JsonObject u) {
        JsonObject o = ok();
        for (String k : new String[]{"uid", "ticket", "nickname", "gender", "identity_type", "biography", "birthday"}) {
            o.addProperty(k, str(u, k));
        }
        o.addProperty("avatar_url", avatar(u));
        if (u.has("hometown")) {
            o.add("hometown", u.get("hometown"));
        }
        return o;
    }

    private List<JsonObject> feedFor(JsonObject me, List<JsonObject> videos) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject v : videos) {
            String vid = str(v, "id");
            String up = str(v, "uploader_uid");
            if (me != null && (store.notInterested.contains(uid(me) + "|" + vid) || store.isBlocked(uid(me), up)
                    || store.isBlocked(up, uid(me)))) {
                continue;
            }
            if (v.has("private_status") && v.get("private_status").getAsInt() == 1 && !up.equals(uid(me))) {
                continue;
            }
            out.add(videoItem(v, me));
        }
        return out;
    }

    /**
     * A page of videos. The app counts its pages over the whole feed: the page is cut from it first,
     * then the videos the feed names in not_show_videoids drop out of that page.
     */
    private JsonObject feedPage(List<JsonObject> items, Request r) {
        JsonObject o = encPage(items, r, PAGE_SIZE, Arrays.asList(r.get("not_show_videoids").split("[^A-Za-z0-9_-]+")));
        o.addProperty("reco_id", "stub-" + Store.now());
        o.addProperty("cdata", r.path.equals("/v1/ugc_feed") ? "feed" : "");
        o.addProperty("abtag", "");
        o.addProperty("show_ratio", 0.5);
        return o;
    }

    private int rankScore(String uid, long since) {
        int n = 0;
        for (Map.Entry<String, Long> e : store.likes.entrySet()) {
            JsonObject v = store.videos.get(e.getKey().substring(e.getKey().indexOf('|') + 1));
            if (v != null && str(v, "uploader_uid").equals(uid) && e.getValue() >= since) {
                n++;
            }
        }
        return n;
    }

    private JsonObject rank(Request r, JsonObject me, long window) {
        long since = Store.now() - window;
        List<String> ids = new ArrayList<String>(store.users.keySet());
        final Map<String, Integer> score = new HashMap<String, Integer>();
        for (String id : ids) {
            score.put(id, rankScore(id, since));
        }
        ids.removeIf(id -> score.get(id) == 0);
        ids.sort((a, b) -> score.get(b) - score.get(a));
        List<JsonObject> top = new ArrayList<JsonObject>();
        for (int i = 0; i < ids.size(); i++) {
            JsonObject u = store.users.get(ids.get(i));
            JsonObject t = new JsonObject();
            t.addProperty("user_id", ids.get(i));
            t.addProperty("nickname", str(u, "nickname"));
            t.addProperty("avatar_url", avatar(u));
            t.addProperty("rank_num", String.valueOf(i + 1));
            t.addProperty("like_num", String.valueOf(score.get(ids.get(i))));
            t.addProperty("follow_flag", me != null && store.isFollowing(uid(me), ids.get(i)) ? "1" : "0");
            top.add(t);
        }
        JsonObject page = encPage(top, r, 20);
        JsonArray pageList = JsonParser.parseString(Crypto.decrypt(str(page, "data"))).getAsJsonArray();
        JsonObject data = new JsonObject();
        if (me != null) {
            JsonObject mine = new JsonObject();
            mine.addProperty("nickname", str(me, "nickname"));
            mine.addProperty("avatar_url", avatar(me));
            int pos = ids.indexOf(uid(me));
            mine.addProperty("rank_num", pos < 0 ? "" : String.valueOf(pos + 1));
            mine.addProperty("like_num", String.valueOf(rankScore(uid(me), since)));
            data.add("mine", mine);
        }
        data.add("top_list", pageList);
        page.addProperty("data", Crypto.encrypt(data.toString()));
        return page;
    }

    private boolean canComment(JsonObject me, String owner) {
        if (me == null) {
            return false;
        }
        if (uid(me).equals(owner)) {
            return true;
        }
        if (store.isBlocked(owner, uid(me))) {
            return false;
        }
        Integer mode = store.commentConfig.get(owner);
        if (mode == null || mode == 0) {
            return true;
        }
        return mode == 1 ? store.isFollowing(owner, uid(me)) : store.isFollowing(uid(me), owner);
    }

    private JsonObject commentJson(JsonObject c) {
        JsonObject u = store.users.get(str(c, "uid"));
        JsonObject o = new JsonObject();
        o.addProperty("vid", str(c, "vid"));
        o.addProperty("cid", str(c, "cid"));
        o.addProperty("body", str(c, "body"));
        o.addProperty("tm", str(c, "tm"));
        JsonObject ui = new JsonObject();
        ui.addProperty("uid", str(c, "uid"));
        ui.addProperty("nick", str(u, "nickname"));
        ui.addProperty("avatar", u == null ? "" : avatar(u));
        o.add("userinfo", ui);
        if (c.has("replyto")) {
            JsonObject to = new JsonObject();
            to.addProperty("uid", str(c, "replyto"));
            to.addProperty("nick", str(store.users.get(str(c, "replyto")), "nickname"));
            o.add("replyto", to);
        }
        return o;
    }

    private static String decryptOrSelf(String s) {
        String d = Crypto.decrypt(s);
        return d == null ? s : d;
    }

    private JsonArray list(String key) {
        return store.lists.getAsJsonArray(key);
    }

    private List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : a) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject blockList(JsonObject me, boolean mine) {
        JsonObject o = ok();
        JsonArray list = new JsonArray();
        for (String b : store.blocks) {
            String[] ab = b.split(">");
            String other = mine ? (ab[0].equals(uid(me)) ? ab[1] : null) : (ab[1].equals(uid(me)) ? ab[0] : null);
            if (other != null && store.users.containsKey(other)) {
                JsonObject u = store.users.get(other);
                JsonObject e = new JsonObject();
                e.addProperty("user_id", other);
                e.addProperty("nickname", str(u, "nickname"));
                e.addProperty("gender", str(u, "gender"));
                e.addProperty("avatar", avatar(u));
                list.add(e);
            }
        }
        o.add("list", list);
        return o;
    }

    private JsonObject activity(String name) {
        for (JsonElement e : list("activities")) {
            if (str(e.getAsJsonObject(), "name").equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject topicPage(Request r, JsonObject me) {
        JsonObject a = activity(r.get("activity_name"));
        if (a == null) {
            return fail(0, "no such activity");
        }
        JsonObject data = new JsonObject();
        data.add("page_header", a.getAsJsonObject("page_header"));
        JsonArray tabs = new JsonArray();
        for (String[] t : new String[][]{{"Hot", "likes"}, {"New", "new"}}) {
            JsonObject tab = new JsonObject();
            tab.addProperty("name", t[0]);
            tab.addProperty("rank_id", t[1]);
            tabs.add(tab);
        }
        data.add("sub_rank_list", tabs);
        if (me != null) {
            for (JsonObject topic : topics(str(a, "name"), "likes")) {
                if (str(topic, "host_uid").equals(uid(me))) {
                    JsonObject my = new JsonObject();
                    my.addProperty("title", str(topic, "title"));
                    my.addProperty("more", "");
                    my.addProperty("jump_info", str(topic, "id"));
                    my.addProperty("jump_type", "native");
                    topic.remove("host_uid");
                    my.add("rankitem", topic);
                    data.add("my_topic", my);
                    break;
                }
            }
        }
        return enc(data);
    }

    /** The activity's hashtags as ranked topics: by likes, or newest first. */
    private List<JsonObject> topics(String activity, String rankId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject h : store.hashtags.values()) {
            if (!str(h, "activity").equals(activity)) {
                continue;
            }
            JsonObject item = hashtagItem(h, null);
            JsonObject t = new JsonObject();
            t.addProperty("id", str(h, "id"));
            t.addProperty("title", str(h, "tag"));
            t.addProperty("creator", str(store.users.get(str(h, "host_uid")), "nickname"));
            t.addProperty("host_uid", str(h, "host_uid"));
            int likes = Integer.parseInt(str(item, "like_total"));
            t.addProperty("likes", likes);
            t.addProperty("likesDesc", likes + " likes");
            t.addProperty("joins", item.get("users_total").getAsInt());
            t.addProperty("showRankNum", 1);
            JsonArray vs = new JsonArray();
            for (JsonObject v : videosOfTag(str(h, "id"))) {
                vs.add(videoItem(v, null));
            }
            t.add("videos", vs);
            out.add(t);
        }
        if ("likes".equals(rankId)) {
            out.sort((a, b) -> b.get("likes").getAsInt() - a.get("likes").getAsInt());
        } else {
            java.util.Collections.reverse(out);
        }
        for (int i = 0; i < out.size(); i++) {
            out.get(i).addProperty("rank", i + 1);
            out.get(i).addProperty("rankText", "No." + (i + 1));
        }
        return out;
    }

    private JsonObject musicPage(List<JsonObject> all, Request r) {
        return encPage(all, r, 20);
    }

    private List<JsonObject> musicOf(String tabId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : objects(list("music"))) {
            if (tabId == null || str(m, "tab_id").equals(tabId)) {
                out.add(m);
            }
        }
        return out;
    }

    private void register() {
        Map<String, Handler> m = routes;
        // feeds
        m.put("/v1/ugc_feed", (r, me) -> feedPage(feedFor(me, store.liveVideos()), r));
        m.put("/v1/ugc_new", (r, me) -> feedPage(feedFor(me, store.liveVideos()), r));
        m.put("/v1/follow_ifollowvideolist", (r, me) -> {
            List<JsonObject> vs = new ArrayList<JsonObject>();
            for (JsonObject v : store.liveVideos()) {
                if (me != null && store.isFollowing(uid(me), str(v, "uploader_uid"))) {
                    vs.add(v);
                }
            }
            return feedPage(feedFor(me, vs), r);
        });
        m.put("/v1/ugc_myvideo_list", (r, me) -> {
            List<JsonObject> vs = new ArrayList<JsonObject>();
            for (JsonObject v : store.liveVideos()) {
                if (me != null && str(v, "uploader_uid").equals(uid(me))) {
                    vs.add(v);
                }
            }
            return feedPage(feedFor(me, vs), r);
        });
        m.put("/v1/ugc_video_list", (r, me) -> {
            List<JsonObject> vs = new ArrayList<JsonObject>();
            for (JsonObject v : store.liveVideos()) {
                if (str(v, "uploader_uid").equals(r.get("uploader_uid"))) {
                    vs.add(v);
                }
            }
            return feedPage(feedFor(me, vs), r);
        });
        m.put("/v1/ugc/likevideolist", (r, me) -> {
            List<JsonObject> vs = new ArrayList<JsonObject>();
            for (JsonObject v : store.liveVideos()) {
                if (store.isLiked(r.get("uploader_uid"), str(v, "id"))) {
                    vs.add(v);
                }
            }
            return feedPage(feedFor(me, vs), r);
        });
        m.put("/v1/ugc_video_detail", (r, me) -> {
            JsonObject v = store.videos.get(r.get("id"));
            return v == null || v.has("deleted") ? fail(0, "no such video") : enc(videoItem(v, me));
        });
        m.put("/v1/ugc/webviewdetail", (r, me) -> {
            for (JsonObject w : objects(list("webviews"))) {
                if (str(w, "id").equals(r.get("webview_id"))) {
                    JsonObject o = w.deepCopy();
                    o.addProperty("type", "webview");
                    return enc(o);
                }
            }
            return fail(0, "no such page");
        });
        Handler discover = (r, me) -> {
            JsonArray sections = new JsonArray();
            JsonObject latest = new JsonObject();
            latest.addProperty("type", "latest");
            latest.addProperty("title", "Latest");
            latest.addProperty("show_header", 1);
            latest.addProperty("more_param", "latest");
            JsonArray l = new JsonArray();
            for (JsonObject v : feedFor(me, store.liveVideos())) {
                if (l.size() < 6) {
                    l.add(v);
                }
            }
            latest.add("list", l);
            sections.add(latest);
            JsonObject act = new JsonObject();
            act.addProperty("type", "activity");
            act.addProperty("title", "Hashtags");
            act.addProperty("show_header", 1);
            act.addProperty("more_param", "");
            JsonArray hl = new JsonArray();
            for (JsonObject h : store.hashtags.values()) {
                JsonObject item = hashtagItem(h, me);
                JsonArray vl = new JsonArray();
                for (JsonObject v : videosOfTag(str(h, "id"))) {
                    vl.add(videoItem(v, me));
                }
                item.add("videos_list", vl);
                hl.add(item);
            }
            act.add("list", hl);
            sections.add(act);
            JsonObject o = enc(sections);
            o.addProperty("next", 0);
            return o;
        };
        m.put("/v2/ugc/discover", discover);
        m.put("/v1/ugc/discover", discover);
        // hashtags
        m.put("/v2/ugc/hashtagdetail", (r, me) -> {
            JsonObject h = store.hashtags.get(r.get("hashtag_id"));
            return h == null ? fail(0, "no such hashtag") : enc(hashtagItem(h, me));
        });
        m.put("/v2/ugc/hashtaghot", (r, me) -> feedPage(feedFor(me, videosOfTag(r.get("hashtag_id"))), r));
        m.put("/v2/ugc/hashtagrank", (r, me) -> {
            List<JsonObject> vs = videosOfTag(r.get("hashtag_id"));
            vs.sort((a, b) -> store.likeCount(str(b, "id")) - store.likeCount(str(a, "id")));
            return feedPage(feedFor(me, vs), r);
        });
        m.put("/v2/ugc/hashtagexist", (r, me) -> {
            JsonObject o = ok();
            boolean exists = false;
            for (JsonObject h : store.hashtags.values()) {
                exists |= str(h, "tag").equalsIgnoreCase(r.get("hashtag").replace("#", ""));
            }
            o.addProperty("hash_tag_exist", exists ? "1" : "0");
            return o;
        });
        m.put("/v2/ugc/hashtagcreatereport", (r, me) -> {
            String tag = r.get("hashtag").replace("#", "");
            if (me != null && !tag.isEmpty()) {
                hashtagId(tag, uid(me));
            }
            return ok();
        });
        m.put("/v2/ugc/hashtagcreator", this::topicPage);
        m.put("/v2/ugc/hashtaguserrank", this::topicPage);
        m.put("/v2/ugc/hashtagactivityranklist", (r, me) -> {
            List<JsonObject> all = topics(r.get("activity_name"), r.get("rank_id"));
            for (JsonObject t : all) {
                t.remove("host_uid");
            }
            JsonObject page = encPage(all, r, 10);
            JsonObject data = new JsonObject();
            data.addProperty("total", all.size());
            data.addProperty("rank_id", r.get("rank_id"));
            data.add("topics", JsonParser.parseString(Crypto.decrypt(str(page, "data"))));
            page.addProperty("data", Crypto.encrypt(data.toString()));
            return page;
        });
        // video actions
        m.put("/v1/ugc_like_video", (r, me) -> {
            JsonObject v = store.videos.get(r.get("id"));
            if (me == null || v == null) {
                return fail(0, "not allowed");
            }
            if (!store.isLiked(uid(me), r.get("id"))) {
                store.likes.put(uid(me) + "|" + r.get("id"), Store.now());
                store.notice(str(v, "uploader_uid"), 2, me, videoItem(v, null), null);
            }
            return ok();
        });
        m.put("/v1/ugc_dislike_video", (r, me) -> {
            if (me == null) {
                return fail(0, "not logged in");
            }
            store.likes.remove(uid(me) + "|" + r.get("id"));
            return ok();
        });
        m.put("/v1/ugc/updateduetstatus", (r, me) -> {
            JsonObject v = store.videos.get(r.get("videoid"));
            if (me == null || v == null || !str(v, "uploader_uid").equals(uid(me))) {
                return fail(0, "not allowed");
            }
            v.addProperty("support_merge", r.getInt("duet_switch_status", 1) == 1 ? 1 : 2);
            return ok();
        });
        m.put("/v1/ugc/notinterested", (r, me) -> {
            if (me != null) {
                store.notInterested.add(uid(me) + "|" + r.get("id"));
            }
            return ok();
        });
        m.put("/v1/ugc_delete_video", (r, me) -> {
            JsonObject v = store.videos.get(r.get("id"));
            if (me == null || v == null || !str(v, "uploader_uid").equals(uid(me))) {
                return fail(0, "not allowed");
            }
            v.addProperty("deleted", true);
            return ok();
        });
        Handler counted = (r, me) -> {
            JsonObject v = store.videos.get(r.get("id"));
            if (v != null) {
                String key = r.path.endsWith("share") ? "share_num" : "view_num";
                v.addProperty(key, (v.has(key) ? v.get(key).getAsInt() : 0) + 1);
            }
            return ok();
        };
        m.put("/v1/ugc_play_video", counted);
        m.put("/v1/ugc/share", counted);
        m.put("/v1/ugc/playcomplete", (r, me) -> ok());
        m.put("/v1/ugc/show", (r, me) -> ok());
        // comments
        m.put("/vc1/comment/c/list_stack", (r, me) -> {
            List<JsonObject> top = new ArrayList<JsonObject>();
            for (JsonObject c : store.comments.values()) {
                if (str(c, "vid").equals(r.get("vid")) && !c.has("root")) {
                    top.add(0, c);
                }
            }
            String start = r.get("cid_start");
            int from = 0;
            for (int i = 0; i < top.size() && !start.isEmpty(); i++) {
                if (str(top.get(i), "cid").equals(start)) {
                    from = r.getInt("cid_start_include", 0) == 1 ? i : i + 1;
                }
            }
            int num = r.getInt("num", 10);
            JsonArray data = new JsonArray();
            for (int i = from; i < Math.min(top.size(), from + num); i++) {
                JsonObject c = commentJson(top.get(i));
                JsonArray replys = new JsonArray();
                for (JsonObject rep : store.comments.values()) {
                    if (str(rep, "root").equals(str(top.get(i), "cid"))) {
                        replys.add(commentJson(rep));
                    }
                }
                c.add("replys", replys);
                data.add(c);
            }
            JsonObject o = ok();
            o.add("data", data);
            o.addProperty("next", from + num < top.size() ? 1 : 0);
            return o;
        });
        m.put("/vc1/comment/c/set", (r, me) -> {
            JsonObject v = store.videos.get(r.get("vid"));
            if (v == null) {
                return fail(0, "no such video");
            }
            if (!canComment(me, str(v, "uploader_uid"))) {
                return fail(403, "The author does not allow your comments");
            }
            String body = r.get("body");
            if ("1".equals(r.get("b64"))) {
                try {
                    body = new String(java.util.Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return fail(0, "body is not Base64");
                }
            }
            if (body.trim().isEmpty()) {
                return fail(0, "empty comment");
            }
            JsonObject c = store.addComment(r.get("vid"), uid(me), body, r.get("ref"));
            JsonObject content = new JsonObject();
            content.addProperty("cid", str(c, "cid"));
            content.addProperty("body", str(c, "body"));
            if (c.has("replyto")) {
                store.notice(str(c, "replyto"), 4, me, videoItem(v, null), content);
            }
            if (!str(c, "replyto").equals(str(v, "uploader_uid"))) {
                store.notice(str(v, "uploader_uid"), 3, me, videoItem(v, null), content);
            }
            JsonObject o = ok();
            o.addProperty("msg", "");
            o.addProperty("cid", str(c, "cid"));
            return o;
        });
        m.put("/vc1/comment/c/del", (r, me) -> {
            JsonObject c = store.comments.get(r.get("cid"));
            JsonObject v = c == null ? null : store.videos.get(str(c, "vid"));
            if (me == null || c == null || !(str(c, "uid").equals(uid(me)) || str(v, "uploader_uid").equals(uid(me)))) {
                return fail(0, "not allowed");
            }
            store.comments.remove(r.get("cid"));
            store.comments.values().removeIf(rep -> str(rep, "root").equals(r.get("cid")));
            return ok();
        });
        m.put("/v1/ugc/iscancomment", (r, me) -> {
            boolean can = canComment(me, r.get("uploader_id"));
            JsonObject o = ok();
            JsonObject d = new JsonObject();
            d.addProperty("can_comment", can);
            d.addProperty("msg", can ? "" : "The author does not allow your comments");
            o.add("data", d);
            return o;
        });
        // people
        m.put("/v1/user_detail", (r, me) -> {
            JsonObject u = store.users.get(r.get("id"));
            if (u == null) {
                return fail(0, "no such user");
            }
            String id = r.get("id");
            JsonObject d = new JsonObject();
            d.addProperty("uid", id);
            d.addProperty("nickname", str(u, "nickname"));
            d.addProperty("avatar_url", avatar(u));
            d.addProperty("gender", str(u, "gender"));
            d.addProperty("age", u.has("age") ? u.get("age").getAsInt() : 0);
            d.addProperty("follow_flag", me != null && store.isFollowing(uid(me), id) ? 1 : 0);
            d.addProperty("followed_num", store.followersOf(id).size());
            d.addProperty("follow_num", store.followingOf(id).size());
            int videos = 0;
            int likesGot = 0;
            for (JsonObject v : store.liveVideos()) {
                if (str(v, "uploader_uid").equals(id)) {
                    videos++;
                    likesGot += store.likeCount(str(v, "id"));
                }
            }
            int liked = 0;
            for (String k : store.likes.keySet()) {
                liked += k.startsWith(id + "|") ? 1 : 0;
            }
            d.addProperty("video_num", videos);
            d.addProperty("like_num", liked);
            d.addProperty("liked_num", likesGot);
            d.addProperty("biography", str(u, "biography"));
            JsonObject home = u.has("hometown") ? u.getAsJsonObject("hometown") : new JsonObject();
            for (String k : new String[]{"city", "province"}) {
                if (!home.has(k)) {
                    home.add(k, new JsonObject());
                }
            }
            d.add("hometown", home);
            d.addProperty("follow_source", "");
            d.addProperty("unread", 0);
            d.addProperty("ifollow_have_new_video", 0);
            return enc(d);
        });
        m.put("/v1/follow_add", (r, me) -> {
            String target = r.get("following_id");
            if (me == null || !store.users.containsKey(target) || target.equals(uid(me))) {
                return fail(0, "not allowed");
            }
            if (store.follows.add(uid(me) + ">" + target)) {
                store.notice(target, 5, me, null, null);
            }
            return ok();
        });
        m.put("/v1/follow_del", (r, me) -> {
            if (me == null) {
                return fail(0, "not logged in");
            }
            store.follows.remove(uid(me) + ">" + r.get("following_id"));
            return ok();
        });
        m.put("/v1/follow_followmelist", (r, me) -> encPage(userEntries(store.followersOf(uid(me)), me), r, 20));
        m.put("/v1/follow_ifollowlist", (r, me) -> encPage(userEntries(store.followingOf(uid(me)), me), r, 20));
        m.put("/v1/follow_followhimlist", (r, me) -> encPage(userEntries(store.followersOf(r.get("id")), me), r, 20));
        m.put("/v1/follow_hefollowlist", (r, me) -> encPage(userEntries(store.followingOf(r.get("id")), me), r, 20));
        m.put("/v1/ugc/top24h", (r, me) -> rank(r, me, 24 * 3600));
        m.put("/v1/ugc/top7d", (r, me) -> rank(r, me, 7 * 24 * 3600));
        // search
        m.put("/v1/search/user", (r, me) -> encPage(userEntries(matchUsers(r.get("query"), null), me), r, 20));
        m.put("/v1/search/ifollowuser", (r, me) -> encPage(userEntries(matchUsers(r.get("query"), store.followingOf(uid(me))), me), r, 20));
        m.put("/v1/search/hashtag", (r, me) -> encPage(matchTags(r.get("query")), r, 20));
        m.put("/v1/search/hashtagsugg", (r, me) -> encPage(matchTags(r.get("query")), r, 10));
        m.put("/v1/search/complex", (r, me) -> {
            List<JsonObject> all = new ArrayList<JsonObject>(userEntries(matchUsers(r.get("query"), null), me));
            all.addAll(matchTags(r.get("query")));
            return encPage(all, r, 20);
        });
        m.put("/v1/search/hashtagreco", (r, me) -> {
            List<JsonObject> tags = matchTags("");
            tags.sort((a, b) -> b.get("videos_total").getAsInt() - a.get("videos_total").getAsInt());
            JsonObject group = new JsonObject();
            group.addProperty("name", "Popular");
            group.addProperty("type", "hot");
            JsonArray l = new JsonArray();
            for (JsonObject t : tags) {
                l.add(t);
            }
            group.add("list", l);
            JsonArray groups = new JsonArray();
            groups.add(group);
            return enc(groups);
        });
        // account
        m.put("/v1/user/guestregister", (r, me) -> {
            JsonObject u = null;
            for (JsonObject x : store.users.values()) {
                if ("guest".equals(str(x, "identity_type")) && !r.get("clientid").isEmpty()
                        && str(x, "clientid").equals(r.get("clientid"))) {
                    u = x;
                }
            }
            if (u == null) {
                u = store.createUser("Guest" + (store.users.size() + 1), "guest");
                u.addProperty("clientid", r.get("clientid"));
            }
            store.issueTicket(u);
            return session(u);
        });
        Handler thirdParty = (r, me) -> {
            String openId = decryptOrSelf(r.get("open_id"));
            String type = r.get("identity_type");
            if (openId.isEmpty()) {
                return fail(0, "no account");
            }
            JsonObject info = new JsonObject();
            try {
                info = JsonParser.parseString(decryptOrSelf(r.get("user_info"))).getAsJsonObject();
            } catch (Exception e) {
                // keeps an empty profile
            }
            JsonObject u = null;
            for (JsonObject x : store.users.values()) {
                if (str(x, "open_id").equals(openId) && str(x, "identity_type").equals(type)) {
                    u = x;
                }
            }
            if (u == null) {
                u = r.path.endsWith("thirdpartybind") && me != null ? me : store.createUser(str(info, "name"), type);
                u.addProperty("identity_type", type);
                u.addProperty("open_id", openId);
                for (String k : new String[]{"name", "nickname"}) {
                    if (!str(info, k).isEmpty()) {
                        u.addProperty("nickname", str(info, k));
                    }
                }
                for (String k : new String[]{"avatarUrl", "avatar_url", "avatar"}) {
                    if (!str(info, k).isEmpty()) {
                        u.addProperty("avatar_url", str(info, k));
                    }
                }
            }
            store.issueTicket(u);
            return session(u);
        };
        m.put("/v1/user_third_party_register", thirdParty);
        m.put("/v1/user/thirdpartybind", thirdParty);
        m.put("/v1/user_info_ticket", (r, me) -> me == null ? fail(0, "ticket expired") : session(me));
        m.put("/v1/user/robotlogin", (r, me) -> {
            for (JsonObject u : store.users.values()) {
                if (!r.get("robot_account").isEmpty() && str(u, "robot_account").equals(r.get("robot_account"))) {
                    store.issueTicket(u);
                    return session(u);
                }
            }
            return fail(0, "no such robot account");
        });
        m.put("/v1/user/modifyinfo", (r, me) -> {
            if (me == null) {
                return fail(0, "not logged in");
            }
            for (String k : new String[]{"nickname", "gender", "biography", "birthday"}) {
                if (r.fields.containsKey(k)) {
                    me.addProperty(k, r.get(k));
                }
            }
            if (!r.get("hometownid").isEmpty()) {
                me.add("hometown", hometown(r.get("hometownid")));
            }
            for (Request.Part p : r.files.values()) {
                me.addProperty("avatar_url", store.saveFile(store.apiBase, p.fileName == null ? "avatar.png" : p.fileName, p.data));
            }
            return session(me);
        });
        m.put("/v1/user/getconfig", (r, me) -> commentConfig(me));
        m.put("/v1/user/updateconfig", (r, me) -> {
            if (me == null) {
                return fail(0, "not logged in");
            }
            store.commentConfig.put(uid(me), r.getInt("allow_comment_user", 0));
            return commentConfig(me);
        });
        m.put("/v1/geo/countrylist", (r, me) -> {
            JsonObject byLetter = new JsonObject();
            for (Map.Entry<String, JsonElement> e : store.countries.entrySet()) {
                JsonObject c = e.getValue().getAsJsonObject();
                String letter = str(c, "name").isEmpty() ? "#" : str(c, "name").substring(0, 1).toUpperCase(Locale.ROOT);
                if (!byLetter.has(letter)) {
                    byLetter.add(letter, new JsonArray());
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("id", e.getKey());
                entry.addProperty("name", str(c, "name"));
                entry.addProperty("code", str(c, "code"));
                byLetter.getAsJsonArray(letter).add(entry);
            }
            JsonObject o = ok();
            o.add("data", byLetter);
            return o;
        });
        m.put("/v1/geo/provincecity", (r, me) -> {
            JsonObject c = store.countries.has(r.get("countryid")) ? store.countries.getAsJsonObject(r.get("countryid")) : null;
            if (c == null) {
                return fail(0, "no such country");
            }
            JsonObject o = ok();
            o.add("data", c.has("provinces") ? c.get("provinces") : new JsonObject());
            return o;
        });
        // block list
        m.put("/v1/user/getbannedrelation", (r, me) -> {
            JsonObject o = ok();
            o.addProperty("banned", store.isBlocked(uid(me), r.get("user_id")) ? 1 : 0);
            o.addProperty("beenBanned", store.isBlocked(r.get("user_id"), uid(me)) ? 1 : 0);
            return o;
        });
        m.put("/v1/user/bannedorunbanned", (r, me) -> {
            if (me == null || !store.users.containsKey(r.get("user_id"))) {
                return fail(0, "not allowed");
            }
            if (r.getInt("banned", 0) == 1) {
                store.blocks.add(uid(me) + ">" + r.get("user_id"));
                store.follows.remove(r.get("user_id") + ">" + uid(me));
            } else {
                store.blocks.remove(uid(me) + ">" + r.get("user_id"));
            }
            return ok();
        });
        m.put("/v1/user/getuserbannedlist", (r, me) -> me == null ? fail(0, "not logged in") : blockList(me, true));
        m.put("/v1/user/getbeenbannedlist", (r, me) -> me == null ? fail(0, "not logged in") : blockList(me, false));
        // notices
        m.put("/v1/user_msg_feed_fetch", (r, me) -> {
            List<JsonObject> mine = me == null ? new ArrayList<JsonObject>() : store.notices.get(uid(me));
            JsonArray data = new JsonArray();
            long seq = r.getLong("seq", Long.MAX_VALUE);
            for (JsonObject n : mine == null ? new ArrayList<JsonObject>() : mine) {
                boolean older = Long.parseLong(str(n, "seq")) < seq;
                if (("1".equals(r.get("direction")) ? older : true) && data.size() < 20) {
                    data.add(noticeFor(me, n));
                }
            }
            JsonObject o = ok();
            o.add("data", data);
            return o;
        });
        m.put("/v1/user_msg_feed_notify", (r, me) -> {
            JsonArray data = new JsonArray();
            List<JsonObject> mine = me == null ? null : store.notices.get(uid(me));
            for (JsonObject n : mine == null ? new ArrayList<JsonObject>() : mine) {
                if (!n.has("notified")) {
                    data.add(noticeFor(me, n));
                    n.addProperty("notified", true);
                }
            }
            JsonObject o = ok();
            o.add("data", data);
            return o;
        });
        m.put("/v1/notice/ping", (r, me) -> {
            long last = r.getLong("lastid", 0);
            JsonArray data = new JsonArray();
            long max = last;
            long now = Store.now();
            for (JsonObject t : objects(list("trumpets"))) {
                long id = t.get("id").getAsLong();
                if (id > last) {
                    JsonObject item = t.deepCopy();
                    if (!item.has("show_begin_timestamp")) {
                        item.addProperty("show_begin_timestamp", now - 60);
                        item.addProperty("show_end_timestamp", now + 24 * 3600);
                    }
                    JsonObject msg = new JsonObject();
                    msg.addProperty("mtype", 9);
                    msg.addProperty("seq", String.valueOf(id));
                    msg.addProperty("ctime", String.valueOf(now));
                    msg.add("item", item);
                    data.add(msg);
                    max = Math.max(max, id);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("status", "1");
            o.addProperty("lastid", String.valueOf(max));
            o.add("data", data);
            return o;
        });
        // config, update, logs, install
        m.put("/v1/config", (r, me) -> {
            JsonObject d = store.config.deepCopy();
            d.addProperty("config_domain_app", store.apiBase);
            d.addProperty("push_tcp_server", store.pushAddress);
            d.addProperty("chat_tcp_server", store.pushAddress);
            d.addProperty("config_video_report", store.apiBase);
            return enc(d);
        });
        m.put("/v2/ugc/getbanners", (r, me) -> {
            JsonObject o = ok();
            o.add("data", list("operate"));
            return o;
        });
        m.put("/v1/signin", (r, me) -> {
            JsonObject o = ok();
            o.addProperty("resetup", store.setupClients.contains(r.get("clientid")) ? 0 : 1);
            JsonObject d = store.update.deepCopy();
            if (!d.has("appver")) {
                d.addProperty("appver", r.get("appver"));
            }
            o.add("data", d);
            return o;
        });
        m.put("/v1/setup", (r, me) -> {
            JsonObject o = ok();
            o.addProperty("isnew", store.setupClients.add(r.get("clientid")) ? 1 : 0);
            return o;
        });
        m.put("/v1/log", (r, me) -> {
            String logs = Crypto.decrypt(r.get("log_data"));
            if (logs == null || !JsonParser.parseString(logs).isJsonArray()) {
                return fail(0, "bad log_data");
            }
            store.logs.add(logs);
            return ok();
        });
        Handler install = (r, me) -> Crypto.decrypt(r.get("data")) == null ? fail(0, "bad data") : ok();
        m.put("/v1/install/gpreferer", install);
        m.put("/v1/install/appsflyer", install);
        // music and stickers
        m.put("/v1/bgmusic_tablist", (r, me) -> enc(list("music_tabs")));
        m.put("/v1/bgmusic_list", (r, me) -> musicPage(musicOf(null), r));
        m.put("/v1/bgmusic_songlist", (r, me) -> musicPage(musicOf(r.get("tab_id")), r));
        m.put("/v1/search/bgmusic", (r, me) -> {
            JsonArray found = new JsonArray();
            JsonArray reco = new JsonArray();
            String q = r.get("query").toLowerCase(Locale.ROOT);
            for (JsonObject mu : musicOf(null)) {
                if (!q.isEmpty() && (str(mu, "title") + " " + str(mu, "singer")).toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(mu);
                } else if (mu.has("recommend") && mu.get("recommend").getAsInt() > 0) {
                    reco.add(mu);
                }
            }
            JsonObject d = new JsonObject();
            d.add("search", found);
            d.add("recommend", reco);
            JsonObject o = enc(d);
            o.addProperty("next", 0);
            return o;
        });
        m.put("/v2/ugc/musicactivity", (r, me) -> {
            JsonObject d = new JsonObject();
            String tab = r.get("id");
            for (JsonObject t : objects(list("music_tabs"))) {
                if (str(t, "tab_id").equals(tab)) {
                    d.addProperty("title", str(t, "name"));
                    d.addProperty("img", str(t, "icon"));
                }
            }
            JsonArray music = new JsonArray();
            for (JsonObject mu : musicOf(tab)) {
                music.add(mu);
            }
            d.add("music", music);
            JsonObject o = enc(d);
            o.addProperty("next", 0);
            return o;
        });
        m.put("/v1/bgimg/liststicker", (r, me) -> {
            JsonArray kind = new JsonArray();
            for (JsonObject st : objects(list("stickers"))) {
                if (str(st, "type").equals(r.get("type"))) {
                    kind.add(st);
                }
            }
            return enc(kind);
        });
        m.put("/v2/ugc/getuploadurl", (r, me) -> {
            JsonObject o = ok();
            o.addProperty("data", store.uploadBase + "/upload");
            return o;
        });
    }

    private JsonObject commentConfig(JsonObject me) {
        if (me == null) {
            return fail(0, "not logged in");
        }
        JsonObject c = new JsonObject();
        Integer mode = store.commentConfig.get(uid(me));
        c.addProperty("allow_comment_user", mode == null ? 0 : mode);
        JsonObject d = new JsonObject();
        d.add("comment", c);
        return enc(d);
    }

    private JsonObject hometown(String cityId) {
        JsonObject home = new JsonObject();
        for (Map.Entry<String, JsonElement> ce : store.countries.entrySet()) {
            JsonObject country = ce.getValue().getAsJsonObject();
            JsonObject provinces = country.has("provinces") ? country.getAsJsonObject("provinces") : new JsonObject();
            for (Map.Entry<String, JsonElement> pe : provinces.entrySet()) {
                for (JsonElement city : pe.getValue().getAsJsonArray()) {
                    if (str(city.getAsJsonObject(), "id").equals(cityId)) {
                        JsonObject c = new JsonObject();
                        c.addProperty("id", ce.getKey());
                        c.addProperty("code", str(country, "code"));
                        c.addProperty("name", str(country, "name"));
                        home.add("country", c);
                        JsonObject p = new JsonObject();
                        p.addProperty("id", pe.getKey());
                        p.addProperty("name", pe.getKey());
                        home.add("province", p);
                        home.add("city", city);
                    }
                }
            }
        }
        return home;
    }

    private List<String> matchUsers(String query, List<String> among) {
        List<String> out = new ArrayList<String>();
        String q = query.toLowerCase(Locale.ROOT);
        for (JsonObject u : store.users.values()) {
            if ((among == null || among.contains(str(u, "uid"))) && !q.isEmpty()
                    && str(u, "nickname").toLowerCase(Locale.ROOT).contains(q)) {
                out.add(str(u, "uid"));
            }
        }
        return out;
    }

    private List<JsonObject> matchTags(String query) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        String q = query.replace("#", "").toLowerCase(Locale.ROOT);
        for (JsonObject h : store.hashtags.values()) {
            if (str(h, "tag").toLowerCase(Locale.ROOT).contains(q)) {
                out.add(tagEntry(h));
            }
        }
        return out;
    }
}
