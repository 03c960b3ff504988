package com.uc.vadda.ui.ugc.paster;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the stream as UTF-8. Closing happens only after a successful parse, and the cast to T is
 * unchecked.
 */
public class GsonParser extends JsonParser {

    private final com.google.b.f gson = new com.google.b.f();

    @Override
    public <T> T parse(InputStream input, Class<? extends T> cls) throws IOException {
        com.google.b.d.a jsonReader = new com.google.b.d.a(new InputStreamReader(input, "UTF-8"));
        jsonReader.a(true);
        Object result = this.gson.a(jsonReader, cls);
        jsonReader.close();
        return (T) result;
    }
}
