// Stand-in for the app's upload server (the URL that /v2/ugc/getuploadurl hands out), speaking
// the chunk protocol of com/lanreza/rainbow: getuploadtoken, getchunkinfo, uploadfilechunk
// (multipart), savefile, and the saverecord step of core/ugc/UgcUploadCallback. Chunks are kept
// until their size and MD5 match, so an upload resumes where it stopped; savefile joins them and
// checks each file's MD5; saverecord turns the files into a video that the API server's feeds serve.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import static stubserver.Store.str;

final class UploadServer {

    private static final class Chunk {
        final String taskToken;
        final String fileName;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        long size = -1;
        String md5 = "";

        Chunk(String taskToken, String fileName) {
            this.taskToken = taskToken;
            this.fileName = fileName;
        }

        boolean complete() {
            return size >= 0 && data.size() == size
                    && Crypto.md5(data.toByteArray(), 0, data.size()).equalsIgnoreCase(md5);
        }
    }

    private static final class UploadFile {
        long size;
        String md5;
        final List<String> chunkTokens = new ArrayList<String>();
        String url;
    }

    private static final class Task {
        final Map<String, UploadFile> files = new LinkedHashMap<String, UploadFile>();
        boolean saved;
        String videoId;
    }

    private final Store store;
    private final ApiServer api;
    private final HttpServer server;
    private final Map<String, Task> tasks = new HashMap<String, Task>();
    private final Map<String, Chunk> chunks = new HashMap<String, Chunk>();

    UploadServer(Store store, ApiServer api) throws IOException {
        this.store = store;
        this.api = api;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
        // the API server's dispatch, with the chunk protocol as its /upload route
        server.createContext("/", api::serve);
        api.routes.put("/upload", (r, me) -> handle(r));
    }

    int start() {
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private static JsonObject status(int status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject chunkState(Chunk c) {
        JsonObject o = status(1);
        JsonObject d = new JsonObject();
        d.addProperty("have_upload_size", c.data.size());
        d.addProperty("check_md5", c.complete() ? 1 : 0);
        o.add("data", d);
        return o;
    }

    private JsonObject handle(Request r) throws IOException {
        switch (r.get("method")) {
            case "getuploadtoken":
                return uploadToken(r);
            case "getchunkinfo": {
                Chunk c = chunks.get(r.get("upload_file_token"));
                if (c == null) {
                    return status(404);
                }
                accept(c, r);
                return c.data.size() == 0 ? status(0) : chunkState(c);
            }
            case "uploadfilechunk":
                return uploadChunk(r);
            case "savefile":
                return saveFile(r);
            case "saverecord":
                return saveRecord(r);
            default:
                return status(400);
        }
    }

    private JsonObject uploadToken(Request r) {
        JsonArray detail;
        try {
            detail = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(r.get("detail")),
                    StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (Exception e) {
            return status(407);
        }
        if (detail.size() == 0) {
            return status(407);
        }
        String taskToken = UUID.randomUUID().toString().replace("-", "");
        Task task = new Task();
        JsonArray out = new JsonArray();
        for (JsonElement e : detail) {
            JsonObject f = e.getAsJsonObject();
            int n = f.has("chunk_num") ? f.get("chunk_num").getAsInt() : 0;
            if (n <= 0 || str(f, "name").isEmpty()) {
                return status(408);
            }
            UploadFile file = new UploadFile();
            file.size = f.has("filesize") ? f.get("filesize").getAsLong() : -1;
            file.md5 = str(f, "md5");
            JsonArray tokens = new JsonArray();
            for (int i = 0; i < n; i++) {
                String t = UUID.randomUUID().toString().replace("-", "");
                chunks.put(t, new Chunk(taskToken, str(f, "name")));
                file.chunkTokens.add(t);
                tokens.add(t);
            }
            task.files.put(str(f, "name"), file);
            JsonObject d = new JsonObject();
            d.addProperty("name", str(f, "name"));
            d.add("upload_file_token", tokens);
            out.add(d);
        }
        tasks.put(taskToken, task);
        JsonObject o = status(1);
        JsonObject data = new JsonObject();
        data.addProperty("task_token", taskToken);
        data.add("detail", out);
        o.add("data", data);
        return o;
    }

    /** A chunk takes the size and MD5 that the client names; a new MD5 starts the chunk again. */
    private static void accept(Chunk c, Request r) {
        long size = r.getLong("chunk_filesize", -1);
        String md5 = r.get("chunk_md5");
        if (size != c.size) {
            c.size = size;
            c.data.reset();
        }
        c.md5 = md5;
    }

    private JsonObject uploadChunk(Request r) {
        Chunk c = chunks.get(r.get("upload_file_token"));
        if (c == null) {
            return status(404);
        }
        accept(c, r);
        Request.Part part = r.files.get("data");
        long offset = r.getLong("offset", -1);
        long length = r.getLong("length", -1);
        if (part == null || part.data.length != length || offset < 0) {
            return status(417);
        }
        if (offset > c.data.size()) {
            return chunkState(c);
        }
        if (offset < c.data.size()) {
            byte[] kept = c.data.toByteArray();
            c.data.reset();
            c.data.write(kept, 0, (int) offset);
        }
        if (offset + length > c.size) {
            c.data.reset();
            return status(417);
        }
        c.data.write(part.data, 0, part.data.length);
        return chunkState(c);
    }

    private JsonObject saveFile(Request r) throws IOException {
        Task task = tasks.get(r.get("task_token"));
        if (task == null) {
            return status(403);
        }
        if (task.saved) {
            return status(1);
        }
        Map<String, byte[]> joined = new HashMap<String, byte[]>();
        for (Map.Entry<String, UploadFile> e : task.files.entrySet()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String t : e.getValue().chunkTokens) {
                Chunk c = chunks.get(t);
                if (!c.complete()) {
                    return status(300);
                }
                out.write(c.data.toByteArray());
            }
            byte[] data = out.toByteArray();
            UploadFile f = e.getValue();
            if ((f.size >= 0 && data.length != f.size)
                    || (!f.md5.isEmpty() && !Crypto.md5(data, 0, data.length).equalsIgnoreCase(f.md5))) {
                return status(301);
            }
            joined.put(e.getKey(), data);
        }
        for (Map.Entry<String, byte[]> e : joined.entrySet()) {
            task.files.get(e.getKey()).url = store.saveFile(store.uploadBase, e.getKey(), e.getValue());
        }
        for (UploadFile f : task.files.values()) {
            for (String t : f.chunkTokens) {
                chunks.remove(t);
            }
        }
        task.saved = true;
        return status(1);
    }

    private String urlOf(Task task, String name) {
        for (Map.Entry<String, UploadFile> e : task.files.entrySet()) {
            if (!name.isEmpty() && (e.getKey().equals(name) || e.getKey().endsWith("/" + name))) {
                return e.getValue().url;
            }
        }
        return "";
    }

    private JsonObject saveRecord(Request r) {
        JsonObject me = store.me(r);
        Task task = tasks.get(r.get("task_token"));
        if (me == null) {
            return status(403);
        }
        if (task == null || !task.saved) {
            return status(300);
        }
        JsonObject video = task.videoId == null ? null : store.videos.get(task.videoId);
        if (video == null) {
            JsonObject detail = new JsonObject();
            try {
                detail = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(r.get("detail")),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                // without detail the files are taken in the order they were uploaded
            }
            String videoUrl = urlOf(task, str(detail, "video"));
            String imageUrl = urlOf(task, str(detail, "image"));
            for (Map.Entry<String, UploadFile> e : task.files.entrySet()) {
                String n = e.getKey().toLowerCase(Locale.ROOT);
                if (videoUrl.isEmpty() && n.endsWith(".mp4")) {
                    videoUrl = e.getValue().url;
                } else if (imageUrl.isEmpty() && !n.endsWith(".mp4")) {
                    imageUrl = e.getValue().url;
                }
            }
            video = new JsonObject();
            video.addProperty("id", store.newId());
            video.addProperty("uploader_uid", str(me, "uid"));
            video.addProperty("title", r.get("title"));
            video.addProperty("url", videoUrl);
            video.addProperty("poster", imageUrl);
            video.addProperty("create_time", Store.now());
            video.addProperty("private_status", r.getInt("private_status", 0));
            video.addProperty("merge_video_id", r.get("merge_video_id"));
            JsonArray tags = new JsonArray();
            for (String tag : (r.get("hashtag") + " " + r.get("bgmusic_song_hashtag")).split("[#,\\s]+")) {
                if (!tag.isEmpty()) {
                    tags.add(api.hashtagId(tag, str(me, "uid")));
                }
            }
            video.add("hashtags", tags);
            store.videos.put(str(video, "id"), video);
            task.videoId = str(video, "id");
        }
        JsonObject o = status(1);
        o.addProperty("data", Crypto.encrypt(api.videoItem(video, me).toString()));
        return o;
    }
}
