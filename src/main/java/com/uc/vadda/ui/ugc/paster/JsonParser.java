/*
 * Binds JSON read from a stream to an instance of a class.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.IOException;
import java.io.InputStream;

public abstract class JsonParser {

    public abstract <T> T parse(InputStream input, Class<? extends T> cls) throws IOException;
}
