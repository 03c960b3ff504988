/*
 * Reports whether a source string names something that exists. A file input counts if its path
 * exists on disk. An asset input counts if it opens as an asset or lists as a non-empty asset
 * folder. Every other input type gives false.
 */
package com.uc.falcon.loader;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.model.Input;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class InputChecker {

    public static boolean isAvailable(String source) {
        Input input = new Input(source);

        if (input.getType() == Input.Type.FILE) {
            return new File(input.getValue()).exists();
        }

        if (input.getType() == Input.Type.ASSET) {
            InputStream is;
            String[] files;
            try {
                is = FalconManager.appContext
                        .getAssets().open(input.getValue());
                if (is != null) {
                    is.close();
                    return true;
                }
            } catch (IOException fe) {
                // If opening fails, as for a folder path, the path is listed instead; an empty or
                // unlistable folder counts as missing.
                try {
                    files = FalconManager.appContext.getAssets()
                            .list(input.getValue());
                    if (files != null && files.length > 0) {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return false;
            }
        }

        return false;
    }
}
