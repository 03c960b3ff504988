/*
 * Reads config.json from a sticker folder and hands the stream to the JsonParser for the requested
 * type.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the description of a downloaded 2D sticker: the file config.json in the sticker's folder
 * (the sticker id is that folder's path, where PasterDownloader unpacked it).
 */
public class PasterDataSource {
    static final String CONFIG_NAME = "config.json";
    private final JsonParser parser;

    public PasterDataSource(JsonParser parser) {
        this.parser = parser;
    }

    /**
     * The description parsed as cls, or null when the sticker is not on the disk or unreadable.
     */
    public <T> T getItem(String sid, Class<T> cls) {
        File config = new File(sid, CONFIG_NAME);
        // isFile is false both for a missing path and for a directory of that name.
        if (!config.isFile()) {
            return null;
        }
        // try-with-resources closes the stream on success and on failure alike.
        try (InputStream in = new FileInputStream(config)) {
            return parser.parse(in, cls);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
