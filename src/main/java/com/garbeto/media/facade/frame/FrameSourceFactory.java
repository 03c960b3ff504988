/*
 * Builds a DefaultFrameExtractor, sets its data source, and returns it as a FrameExtractor.
 */
package com.garbeto.media.facade.frame;

public class FrameSourceFactory {

    public static FrameExtractor create(String dataSource) {
        FrameExtractor frameSource = new DefaultFrameExtractor();
        frameSource.setDataSource(dataSource);
        return frameSource;
    }
}
