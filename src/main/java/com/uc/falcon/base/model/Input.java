/*
 * Wraps a source string tagged with a scheme prefix (file, assets, string, device) and splits it
 * into a Type and the bare value. updateToStream can later attach an InputStream, which switches
 * the type to STREAM while toString still returns the original string.
 */
package com.uc.falcon.base.model;

import java.io.InputStream;

public class Input {
    private Type type = Type.STRING;
    private String value;
    private String input;
    private InputStream stream;

    public Input(Type type, String value) {
        this.type = type;
        this.value = value;
        input = type.value() + value;
    }

    public Input(String input) {
        this.input = input;
        if (input != null) {
            if (input.startsWith(Type.FILE.value())) {
                type = Type.FILE;
                value = input.replace(type.value(), "");
            } else if (input.startsWith(Type.ASSET.value())) {
                type = Type.ASSET;
                value = input.replace(type.value(), "");
            } else if (input.startsWith(Type.DEVICE.value())) {
                type = Type.DEVICE;
                value = input.replace(type.value(), "");
            } else {
                type = Type.STRING;
                value = input.replace(type.value(), "");
            }
        }
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public InputStream getData() {
        return stream;
    }

    public void updateToStream(InputStream data) {
        stream = data;
        type = Type.STREAM;
    }

    @Override
    public String toString() {
        return input;
    }


    public enum Type {
        FILE("file://"),
        ASSET("assets://"),
        STRING("string://"),
        STREAM("stream"),
        DEVICE("device://");

        private String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * STREAM reports an empty prefix, so it is never matched when parsing and adds nothing in
         * the two-argument constructor.
         */
        public String value() {
            return this == STREAM ? "" : this.value;
        }

    }
}
