/*
 * Contract for launcher badge back ends: support check, one-time init, count updates.
 */
package com.uc.vadda.badge;

import java.util.HashMap;

public interface Badger {
    void init();

    boolean isSupported(HashMap<String, Object> information);

    boolean setCount(int count);

    boolean reset();
}
