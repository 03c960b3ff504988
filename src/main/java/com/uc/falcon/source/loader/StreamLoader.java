/*
 * Opens an InputStream for an Input according to its type: a file path, the bytes of a string
 * value, an app asset, or an already-open stream. Open failures are sent as events, and the method
 * then returns null. The caller owns any stream returned and must close it.
 */
package com.uc.falcon.source.loader;

import android.content.Context;
import android.content.res.AssetManager;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.model.Input;
import com.uc.falcon.base.InputTransformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamLoader implements InputTransformer<InputStream> {

    private AssetManager assets;

    public StreamLoader(Context context) {
        assets = context.getAssets();
    }

    @Override
    public InputStream load(Input input) {
        try {
            FalconManager.logger.report(1, "source", "input path->" + input.getValue());
            switch (input.getType()) {
                case FILE:
                    File file = new File(input.getValue());
                    // A file that does not exist falls through to the final null without sending
                    // any event.
                    if (file.exists()) {
                        return new FileInputStream(file);
                    }
                    break;
                case STRING:
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    return new ByteArrayInputStream(input.getValue().getBytes());
                case ASSET:
                    return assets.open(input.getValue());
                case STREAM:
                    // The Input's own stream is returned; no copy is made.
                    return input.getData();
                default:
                    break;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass;
            // swapping the two catch blocks would not compile.
            FalconManager.eventListener.dispatch(8193, -268435454, "file not found " + input.getValue(), input.toString());
        } catch (IOException e) {
            FalconManager.eventListener.dispatch(8193, -234881023, "file not found", e.getMessage());
        }
        return null;
    }
}
