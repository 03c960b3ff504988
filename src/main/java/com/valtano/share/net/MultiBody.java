/*
 * Describes a multipart upload: a content type plus parts, each naming its form field, file name
 * and media type, with its data as a File or bytes.
 */
package com.valtano.share.net;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart body of type "type": parts with a file or bytes each.
 */
public class MultiBody {
    public String type = "multipart/form-data";
    private final List<UploadPart> parts = new ArrayList<>();

    /**
     * Returns the live list; parts are added through it.
     */
    public List<UploadPart> parts() {
        return parts;
    }

    public static class UploadPart {
        public String name;
        public String filename;
        public String mediaType;
        public File file;
        public byte[] content;
    }
}
