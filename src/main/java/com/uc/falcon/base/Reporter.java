/*
 * Single-method sink for falcon's log lines.
 */
package com.uc.falcon.base;

/**
 * Log output of falcon; level 1 debug, 2 info, 4 error.
 */
public interface Reporter {
    void report(int level, String tag, String msg);
}
