/*
 * Runs one VideoCutter job on its own thread. The constructor stores the source, output, time
 * range and frame count and builds the worker from the size and Handler; run passes the stored
 * values to worker.cut, and cancel forwards to the worker.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.os.Handler;

public class VideoCutThread extends Thread {
    private VideoCutter worker;
    private String sourcePath;
    private String outputPath;
    private long startTime;
    private long endTime;
    private int frameCount;

    public VideoCutThread(int width, int height, Handler handler, String source, String output, long start, long end, int frameCount) {
        sourcePath = source;
        outputPath = output;
        startTime = start;
        endTime = end;
        this.frameCount = frameCount;
        worker = new VideoCutter(width, height, handler);
    }

    @Override
    public void run() {
        super.run();
        worker.cut(sourcePath, outputPath, startTime, endTime, frameCount);
    }

    public void cancel() {
        if (worker != null)
            worker.cancel();
    }
}
