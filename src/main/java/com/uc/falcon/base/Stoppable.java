/*
 * Contract for a timing hook that is called once for each rendered frame.
 */
package com.uc.falcon.base;

public interface Stoppable {
    void markFrame();
}
