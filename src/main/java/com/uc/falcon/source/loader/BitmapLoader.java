/*
 * Decodes a Bitmap from stream input. Any other input type yields null, so paths must first be
 * opened as streams, which InputLoader does for FILE and ASSET.
 */
package com.uc.falcon.source.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uc.falcon.base.model.Input;
import com.uc.falcon.base.InputTransformer;

public class BitmapLoader implements InputTransformer<Bitmap> {

    @Override
    public Bitmap load(Input input) {
        if (input.getType() == Input.Type.STREAM) {
            // BitmapFactory returns null when the bytes cannot be decoded; the stream is not
            // closed here.
            return BitmapFactory.decodeStream(input.getData());
        } else {
            return null;
        }
    }

}
