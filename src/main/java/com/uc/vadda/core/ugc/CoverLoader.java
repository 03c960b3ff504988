/*
 * Extracts a video frame as a cover Bitmap and hands it to a Callback2, substituting the app's
 * no-thumbnail drawable when no frame can be read and passing null when even that fails. One
 * lazily created instance holds a single MediaMetadataRetriever field: every load opens it with
 * setDataSource and closes it with release in a finally block, so those two calls must bracket
 * each extraction. loadCover and loadCoverBlocking keep results in an in-memory LRU cache keyed by
 * file and cache path and write the frame as a JPEG to the cache path. loadCoverAsync takes the
 * retriever's default frame and caches nothing.
 */
package com.uc.vadda.core.ugc;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v4.util.LruCache;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.TaskScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(10)
public class CoverLoader {
    /**
     * volatile so that the double-checked null test in getInstance sees a fully built instance
     * when another thread created it.
     */
    private static volatile CoverLoader instance = null;
    /**
     * Set by setDataSource and nulled by release; every extraction method reads this field, so it
     * holds an open source only between those two calls.
     */
    private MediaMetadataRetriever retriever;
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Runnables that release removes from TaskScheduler before clearing the list.
     */
    private List<Runnable> pendingTasks ;


    private CoverLoader() {
        initBitmapCache();
    }

    /**
     * The unsynchronized test skips the lock once the instance exists; the second test inside the
     * lock stops two threads that both saw null from each constructing one.
     */
    public static CoverLoader getInstance() {
        if (instance == null) {
            synchronized (CoverLoader.class) {
                if (instance == null) {
                    instance = new CoverLoader();
                }
            }
        }
        return instance;
    }

    private void initBitmapCache() {
        pendingTasks = new ArrayList<Runnable>();
        // Capacity is counted in bytes, 10 * 1024 * 1024 = 10,485,760, because sizeOf returns each
        // bitmap's byte count. A 720x1280 ARGB_8888 frame takes 3,686,400 bytes, so two such
        // frames fit and adding a third evicts the least recently used.
        bitmapCache = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
            @TargetApi(12)
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // getByteCount needs API 12, hence the TargetApi annotation on this override.
                return value.getByteCount();
            }
        };
    }

    /**
     * Receives the cover, or null when neither a frame nor the placeholder drawable could be had.
     */
    public interface Callback2 {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * 根据文件路径异步获取封面图片
     *
     * @param path 文件路径
     * @param callback 回调
     */
    public void loadCoverAsync(final String path, final Callback2 callback) {
        Logger.logTagged(this, "ugc.request cover image:" + path);
        TaskScheduler.getInstance().post(new Runnable() {

            @Override
            public void run() {
                try {
                    setDataSource(path);

                    // With -1, extractFrame tries -1, then 99999 and 199999 microseconds, before
                    // its final default-frame request.
                    Bitmap result = extractFrame(-1);

                    if (result == null) {
                        Logger.logTaggedError(this, "ugc.request cover image failed, now begin to use default thumbnail.");
                        try {
                            // Decoding the bundled placeholder can itself throw; the throwable is
                            // swallowed so that the null check below reports the failure through
                            // the callback.
                            result = BitmapFactory.decodeResource(BaseApplication.getAppContext().getResources(), R.drawable.ugc_icon_no_thumbnail);
                        } catch (Throwable e) {
                            //ignore
                        }
                        if (result == null) {
                            Logger.logTaggedError(this, "ugc.request still get null cover image");
                            if (null != callback) {
                                callback.onBitmap(null);
                            }
                            return;
                        }
                    }

                    if (null != callback) {
                        callback.onBitmap(result);
                    }
                } catch (Throwable e) {
                    Logger.logTaggedWithThrowable(this, "fetch bitmap error", e);
                    if (null != callback) {
                        callback.onBitmap(null);
                    }
                } finally {
                    // Runs on every exit path, including the early return, so the retriever opened
                    // by setDataSource is released after each attempt.
                    release();
                }
            }
        });
    }

    /**
     * Without a cachePath, the callback gets null at once on the calling thread and nothing is
     * posted; otherwise the whole blocking load runs as a TaskScheduler task.
     */
    public void loadCover(final String filePath, final long usTime, final String cachePath, final Callback2 callback) {
        Logger.logTagged(this, "ugc.request cover image:" + filePath);
        if (cachePath == null) {
            if (null != callback) {
                callback.onBitmap(null);
            }
            return;
        }
        TaskScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                loadCoverBlocking(filePath, usTime, cachePath, callback);
            }
        });
    }

    /**
     * Runs on the calling thread. A cache hit returns the cached bitmap without touching the
     * retriever; otherwise the method extracts the frame near usTime, caches it, writes it to
     * cachePath and then calls back. Every failure ends in callback.onBitmap(null).
     */
    public void loadCoverBlocking(final String filePath, final long usTime, final String cachePath, final Callback2 callback) {
        Bitmap bt = bitmapCache.get(buildCacheKey(filePath, cachePath));
        if (bt != null) {
            if (null != callback) {
                callback.onBitmap(bt);
            }
            return;
        }

        Bitmap result = null;
        try {
            setDataSource(filePath);

            result = extractFrame(usTime);
            if (result == null) {
                Logger.logTaggedError(this, "ugc.request cover image failed, now begin to use default thumbnail.");
                try {
                    result = BitmapFactory.decodeResource(BaseApplication.getAppContext().getResources(), R.drawable.ugc_icon_no_thumbnail);
                } catch (Throwable e) {
                    //ignore
                }
                if (result == null) {
                    Logger.logTaggedError(this, "ugc.request still get null cover image");
                    if (null != callback) {
                        callback.onBitmap(null);
                    }
                    return;
                }
            }

            // Only a real frame or the placeholder reaches this line, so the cache never stores
            // null; the key matches the lookup at the top.
            bitmapCache.put(buildCacheKey(filePath, cachePath), result);

            // A direct caller may pass a null cachePath; then only the memory cache is filled.
            if (cachePath != null) {
                File file = new File(cachePath);
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                FileUtils.saveBitmap(Bitmap.CompressFormat.JPEG, 100, result, cachePath);
            }

            if (null != callback) {
                callback.onBitmap(result);
            }
        } catch (Throwable e) {
            Logger.logTaggedWithThrowable(this, "fetch bitmap error", e);
            if (null != callback) {
                callback.onBitmap(null);
            }
        } finally {
            release();
        }
    }

    /**
     * Hashes the joined paths into a short key: filePath "a" with cachePath "b" gives
     * "ab".hashCode() = 97*31+98 = 3105, so the key is "cache_3105".
     */
    private String buildCacheKey(String filePath, String cachePath) {
        return "cache_" + (filePath + cachePath).hashCode();
    }


    /**
     * Makes up to three tries, moving the request 100000 microseconds (0.1 s) later after each
     * miss. For example, 2000000 tries 2000000, 2100000 and 2200000, and if all three miss,
     * getFrameAtTime(-1) asks for the retriever's default frame. With a null retriever both steps
     * are skipped and the result is null.
     */
    private Bitmap extractFrame(long time) {
        int retryCount = 3;
        Bitmap result = null;

        //retry
        while (retryCount > 0 && retriever != null) {
            result = extractFrameAt(time);
            if (result != null) {
                break;
            } else {
                time += 100000;
            }
            retryCount--;
        }

        //fix case that specified frame not found, can use original cover
        if (result == null && retriever != null) {
            result = retriever.getFrameAtTime(-1);
        }

        return result;
    }

    /**
     * Asks for the exact frame first, then for the nearest sync frame before the time, then for
     * the one after it, keeping the first non-null bitmap; time is in microseconds, as
     * MediaMetadataRetriever expects.
     */
    private Bitmap extractFrameAt(long time) {
        Bitmap result = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
        if (result == null && retriever != null) {
            result = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
        }
        if (result == null && retriever != null) {
            result = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        }
        if (result == null && retriever != null) {
            Logger.logTaggedError(this, "failed to extract frame: " + time + "ns");
        }
        return result;
    }

    /**
     * Replaces the retriever with a new one opened on filePath; if opening throws, it logs and
     * returns false.
     */
    public boolean setDataSource(String filePath) {
        boolean result = false;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            result = true;
        } catch (Exception e) {
            Logger.logTaggedWithThrowable(this, "error", e);
        }
        return result;
    }

    /**
     * Frees the native retriever and nulls the field, then removes each pending task from
     * TaskScheduler and empties the list; any throwable, including one from a null retriever, is
     * swallowed and skips the remaining steps.
     */
    public void release() {
        try {
            retriever.release();
            retriever = null;
            for (int i = 0; i < pendingTasks.size (); i++) {
                TaskScheduler.getInstance().removeTask(pendingTasks.get(i));
            }
            pendingTasks.clear();
        } catch (Throwable e) {
        }
    }
}
