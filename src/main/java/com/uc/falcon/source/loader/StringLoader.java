/*
 * Produces text from an Input. A STRING input returns its value, a STREAM input is read to the
 * end, and any other type is opened through the shared resource storage and decoded as UTF-8. Read
 * failures give null rather than an exception.
 */
package com.uc.falcon.source.loader;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.model.Input;
import com.uc.falcon.base.InputTransformer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class StringLoader implements InputTransformer<String> {

    @Override
    public String load(Input input) {
        switch (input.getType()) {
            case STRING:
                return input.getValue();
            case STREAM:
                // The stream is consumed but not closed here; its owner still has to close it.
                return readAll(input.getData());
            default:
                String result;
                // This covers FILE, ASSET and any other type; a path the storage cannot open gives
                // null.
                InputStream inputStream = FalconManager.resourceStorage.load(input.toString(), InputStream.class);
                if (inputStream != null) {
                    result = readText(inputStream);
                } else {
                    result = null;
                }
                return result;
        }
    }

    @Deprecated
    private String readAll(InputStream stream) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        String output = null;
        try {
            byte[] buffer = new byte[8192];
            int readCount = 0;
            // read returns -1 at end of stream, and each pass copies up to 8192 bytes.
            while (-1 != (readCount = stream.read(buffer))) {
                builder.write(buffer, 0, readCount);
            }
            // ByteArrayOutputStream.toString decodes with the platform default charset. Any
            // exception while reading leaves output null.
            output = builder.toString();
        } catch (Exception e) {
        }
        return output;
    }

    private String readText(InputStream stream) {
        String output = null;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        try {
            char[] buffer = new char[1024 * 8];
            int readCount;
            // A reader filling a non-empty buffer blocks until it has data and returns -1 at the
            // end, so the > 0 test stops only at end of input.
            while ((readCount = bufferedReader.read(buffer)) > 0) {
                builder.append(buffer, 0, readCount);
            }
            output = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            FalconManager.logger.report(4, "source", "Read Stream Error:" + e.getMessage());
            // Text read before the error is discarded, so the caller only ever sees the whole text
            // or null.
            output = null;
        } finally {
            try {
                // Closing the reader also closes the underlying stream, so this method owns the
                // stream it is given.
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return output;
    }
}
