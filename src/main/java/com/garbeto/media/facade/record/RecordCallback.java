/*
 * Callbacks for camera start, numeric camera errors and preview pause.
 */
package com.garbeto.media.facade.record;

public interface RecordCallback {

    void onStart();


    void onError(int errorCode);


    void onPause();

}
