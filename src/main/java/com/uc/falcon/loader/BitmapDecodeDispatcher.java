/*
 * A producer thread that decodes a sorted list of .png and .jpg images, over and over, into a
 * bounded blocking queue that consumers drain with takeBitmap. The images come from a directory or
 * an asset folder. The constructor collects the paths. run cycles through them, tags each decoded
 * bitmap with a rising order number and blocks while the queue is full. The queue is built on the
 * first successful decode and sized from that bitmap, so until then takeBitmap returns null and
 * hasPending returns false. quit sets a flag and interrupts the thread to end the loop.
 */
package com.uc.falcon.loader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.uc.falcon.FalconManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class BitmapDecodeDispatcher extends Thread {
    /**
     * Starts at 3 by default and can only be lowered, by createQueue, to fit the memory budget.
     */
    private int queueCapacity;
    private BlockingQueue<DecodedBitmap> decodedQueue;
    private LinkedList<String> taskPaths;
    private String sourcePath;
    private int sourceType;
    private int width;
    private int height;
    /**
     * Volatile because quit writes it from another thread while run reads it on each pass.
     */
    private volatile boolean quitRequested;

    public BitmapDecodeDispatcher(String sourcePath, int sourceType) {
        this(sourcePath, sourceType, 3);
    }

    public BitmapDecodeDispatcher(String sourcePath, int sourceType, int queueCapacity) {
        this.queueCapacity = queueCapacity;
        this.taskPaths = new LinkedList<>();
        this.sourcePath = sourcePath;
        this.sourceType = sourceType;
        loadTaskPaths();
    }

    @Override
    public void run() {
        FalconManager.logger.report(2, "BitmapDecodeDispatcher",
                "start BitmapDecodeDispatcher.");
        // A working copy refilled from taskPaths whenever it empties, so the images repeat in
        // sorted order for as long as the thread runs.
        LinkedList<String> paths = new LinkedList<>();
        quitRequested = false;
        // Starts at 1 and grows only on a successful decode, so skipped images leave no gaps in
        // the numbering.
        int order = 1;
        while (!quitRequested) {
            try {
                if (paths.size() == 0) {
                    paths.addAll(taskPaths);
                }

                String path = paths.poll();

                Bitmap bitmap = null;
                long decodeStart = System.currentTimeMillis();
                try {
                    SectionTrace.beginSection();
                    // Type 1 reads filesystem paths and type 2 reads asset paths; any other type
                    // decodes nothing.
                    if (sourceType == 1) {
                        bitmap = BitmapFactory.decodeFile(path);
                    } else if (sourceType == 2) {
                        InputStream in = FalconManager.appContext.getAssets().open(path);
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    }
                    SectionTrace.endSection();
                } catch (Throwable e) {
                    FalconManager.logger.report(4, "BitmapDecodeDispatcher",
                            "decode error:" + Log.getStackTraceString(e));
                }
                long decodeEnd = System.currentTimeMillis();

                FalconManager.logger.report(2, "BitmapDecodeDispatcher",
                        "decode cost:" + (decodeEnd - decodeStart) + "ms, path:" + path);
                if (bitmap != null) {
                    // Stored for createQueue; only the first decoded bitmap's size counts, since
                    // the queue is built once.
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    DecodedBitmap decoded = new DecodedBitmap(bitmap, path, order);
                    createQueue();
                    // put blocks while the queue is full, which holds decoding to the consumer's
                    // pace. The interrupt from quit wakes it with an exception that is caught
                    // below.
                    decodedQueue.put(decoded);
                    order++;
                }
            } catch (Throwable ignore) {
                // Any other exception is swallowed and the loop goes on to the next path.
                if (quitRequested) {
                    return;
                }
            }
        }

        // Reached when the loop condition sees the quit flag. Bitmaps no consumer took are
        // recycled.
        recycleRemaining();
        FalconManager.logger.report(2, "BitmapDecodeDispatcher",
                "end BitmapDecodeDispatcher.");
    }

    @Override
    public synchronized void start() {
        // Clears a quit flag that may have been set before the thread started.
        quitRequested = false;
        super.start();
    }

    public void quit() {
        FalconManager.logger.report(2, "BitmapDecodeDispatcher",
                "quit BitmapDecodeDispatcher.");
        quitRequested = true;
        interrupt();
    }

    /**
     * Blocks until a bitmap is queued. Returns null if the queue does not exist yet or the wait is
     * interrupted.
     */
    public DecodedBitmap takeBitmap() {
        try {
            if (decodedQueue != null) {
                return decodedQueue.take();
            }
        } catch (InterruptedException e) {
            FalconManager.logger.report(4, "BitmapDecodeDispatcher",
                    "error:" + Log.getStackTraceString(e));
        }
        return null;
    }

    public boolean hasPending() {
        return decodedQueue != null && decodedQueue.size() > 0;
    }

    private void createQueue() {
        if (decodedQueue == null) {
            ActivityManager am =
                    (ActivityManager) FalconManager.appContext
                            .getSystemService(Context.ACTIVITY_SERVICE);
            long available;
            long bitmapSize;
            // 1M
            int megabyte = 1024 * 1024;
            // Bitmap.Config.ARGB_8888
            int bytesPerPixel = 4;
            // 缓冲队列控制在可用内存的1/8
            available = am.getMemoryClass() * megabyte / 8;
            bitmapSize = width * height * bytesPerPixel;
            // Example: memory class 64 MB gives 8,388,608 bytes; a 1920×1080 frame takes 8,294,400
            // bytes, so max is 1 and the capacity of 3 drops to 1.
            int max = (int) (available / bitmapSize);
            if (max < queueCapacity) {
                // The floor of 1 keeps the queue usable when a single bitmap exceeds the budget
                // and max is 0.
                queueCapacity = Math.max(max, 1);
            }

            decodedQueue = new LinkedBlockingDeque<>(queueCapacity);
        }
    }

    private void loadTaskPaths() {
        if (sourceType == 1) {
            // Both loaders add to taskPaths before it is sorted below.
            loadFilePaths();
        } else if (sourceType == 2) {
            loadAssetPaths();
        }

        // 保证读取顺序是有序的
        Collections.sort(taskPaths);
    }

    private void loadFilePaths() {
        File path = new File(sourcePath);
        File[] imageFiles = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The match is case-sensitive, so ".PNG" and ".jpeg" files are left out.
                if (filename.endsWith(".png") || filename.endsWith(".jpg")) {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null when the path is not a readable directory, which leaves the list
        // empty.
        if (imageFiles != null) {
            for (File file : imageFiles) {
                taskPaths.add(file.getAbsolutePath());
            }
        }
    }

    private void loadAssetPaths() {
        try {
            AssetManager am = FalconManager.appContext
                    .getAssets();
            String[] files;
            files = am.list(sourcePath);
            if (files == null) {
                return;
            }
            for (String file : files) {
                if (file.endsWith(".png") || file.endsWith(".jpg")) {
                    // Asset paths are built relative to sourcePath, because the asset reader opens
                    // them by that path.
                    taskPaths.add(sourcePath + File.separator + file);
                }
            }
        } catch (IOException e) {
            FalconManager.logger.report(4, "BitmapDecodeDispatcher",
                    "initAssetsTaskPaths error:" + Log.getStackTraceString(e));
        }
    }

    private void recycleRemaining() {
        // hasPending is checked first, so takeBitmap does not block once the queue is empty.
        while (hasPending()) {
            DecodedBitmap item = takeBitmap();
            item.bitmap.recycle();
        }
    }

    /**
     * index holds the order number from run, starting at 1.
     */
    public class DecodedBitmap {
        public Bitmap bitmap;
        public String path;
        public int index;

        public DecodedBitmap(Bitmap bitmap, String path, int index) {
            this.bitmap = bitmap;
            this.path = path;
            this.index = index;
        }
    }
}
