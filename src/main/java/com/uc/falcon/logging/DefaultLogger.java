/*
 * Reporter that discards every message; FalconManager.init installs it by default.
 */
package com.uc.falcon.logging;

import com.uc.falcon.base.Reporter;

public class DefaultLogger implements Reporter {
    @Override
    public void report(int level, String tag, String msg) {
        // do nothing
    }
}
