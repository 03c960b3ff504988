/*
 * Contract for pulling a given count of frames from a data source.
 */
package com.garbeto.media.facade.frame;

public interface FrameExtractor {
    void setDataSource(String dataSource);
    void setFrameListener(FrameListener listener);
    void setFrameCount(int count);
    void start();
    void release();
}
