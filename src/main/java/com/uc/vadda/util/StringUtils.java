/*
 * Static checks in which null counts as empty for strings, byte arrays, object arrays and
 * collections.
 */
package com.uc.vadda.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks for text, byte data, arrays and collections.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isBlank(CharSequence s) {
        // Trims first, so "  " is blank but not empty.
        return s == null || s.toString().trim().length() == 0;
    }
}
