/*
 * Callback for one value; AsyncTask2 sends task results through it on the main thread.
 */
package com.uc.base.async;

public interface Callback2<T> {
    void onResult(T t);
}
