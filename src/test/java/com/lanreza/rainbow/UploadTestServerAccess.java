package com.lanreza.rainbow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/** Test helper: UploadTestServer for tests in other packages. */
public class UploadTestServerAccess {
    private final UploadTestServer server = new UploadTestServer();

    public UploadTestServerAccess() throws IOException {
    }

    public String url(String path) {
        return server.url(path);
    }

    public void seed(String token, byte[] bytes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(bytes);
        server.chunks.put(token, b);
    }

    public List<String> offsets() {
        return server.offsets;
    }

    public byte[] stored(String token) {
        return server.stored(token);
    }

    public static String md5(byte[] b) throws Exception {
        return UploadTestServer.md5(b);
    }

    public void stop() {
        server.stop();
    }
}
