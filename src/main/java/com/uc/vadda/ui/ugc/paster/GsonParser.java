/*
 * Gson-backed JsonParser: it decodes the stream as UTF-8 through a lenient JsonReader, so loosely
 * formed JSON is still accepted. It binds the result to the requested class, then closes the
 * reader and, with it, the stream.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GsonParser extends JsonParser {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    @Override
    public <T> T parse(InputStream input, Class<? extends T> cls) throws IOException {
        com.google.gson.stream.JsonReader jsonReader = new com.google.gson.stream.JsonReader(new InputStreamReader(input, "UTF-8"));
        jsonReader.setLenient(true);
        Object result = this.gson.fromJson(jsonReader, cls);
        jsonReader.close();
        return (T) result;
    }
}
