package com.lanreza.rainbow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Test helper: the chunk steps of the upload protocol (getchunkinfo, uploadfilechunk) on loopback, with chunks a test can seed. */
class UploadTestServer {
    final HttpServer server;
    final Map<String, ByteArrayOutputStream> chunks = new ConcurrentHashMap<>();
    final Map<String, Long> chunkSizes = new ConcurrentHashMap<>();
    final List<String> offsets = new ArrayList<>();

    UploadTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    byte[] stored(String token) {
        ByteArrayOutputStream b = chunks.get(token);
        return b == null ? new byte[0] : b.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> f = type != null && type.startsWith("multipart") ? multipart(body, type) : form(body);
        String reply;
        try {
            reply = upload(f);
        } catch (Exception e) {
            reply = "{\"status\":500}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized String upload(Map<String, byte[]> f) throws Exception {
        String method = s(f, "method");
        String token = s(f, "upload_file_token");
        long size = Long.parseLong(s(f, "chunk_filesize"));
        chunkSizes.put(token, size);
        chunks.putIfAbsent(token, new ByteArrayOutputStream());
        if ("uploadfilechunk".equals(method)) {
            offsets.add(token + "@" + s(f, "offset") + "+" + s(f, "length"));
            if (Long.parseLong(s(f, "offset")) == stored(token).length) chunks.get(token).write(f.get("data"));
        } else if (stored(token).length == 0) {
            return "{\"status\":0}";
        }
        byte[] have = stored(token);
        int check = have.length == size && md5(have).equals(s(f, "chunk_md5")) ? 1 : 0;
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("have_upload_size", have.length).put("check_md5", check)).toString();
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String s(Map<String, byte[]> f, String k) {
        byte[] v = f.get(k);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> form(byte[] body) throws IOException {
        Map<String, byte[]> m = new HashMap<>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> m = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            m.put(key, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
