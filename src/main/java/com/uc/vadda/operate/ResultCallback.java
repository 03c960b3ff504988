package com.uc.vadda.operate;

/**
 * Called on the main thread when the config had to be read from the file. Otherwise it runs on the
 * querying thread.
 */
public interface ResultCallback<T> {
    /**
     * @param index
     *      Index of the chosen abtest variant, -1 if none was chosen.
     * @param item
     *      Resource item data, null if the resource is not available.
     */
    void onResult(int index, T item);
}
