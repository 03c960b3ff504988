/*
 * Creates a new DefaultEncoder on each call; no other implementation is returned.
 */
package com.garbeto.media.facade.encoder;

import android.content.Context;

public class EncoderFactory {

    public static Encoder create(Context context) {
        return new DefaultEncoder(context);
    }

}
