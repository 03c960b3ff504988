/*
 * Keeps form fields as two parallel lists so names and values pair by index, in insertion order,
 * with duplicates kept.
 */
package com.valtano.share.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Form fields in the order they are added; names and values stand at the same index.
 */
public class ShareForm {
    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public ShareForm add(String name, String value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /**
     * The live lists are returned; changing one alone breaks the pairing.
     */
    public List<String> getNames() {
        return names;
    }

    public List<String> getValues() {
        return values;
    }
}
