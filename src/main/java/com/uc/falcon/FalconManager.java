/*
 * Holds the face-effect services as public static fields and routes camera frames through them.
 * init fills each service that is still null with a default, so callers may install their own
 * beforehand, and GlRenderer.loadEffect relies on the effectState it creates. detectFaces runs the
 * detector under the shared lock and hands its result to the pipeline as an event. processTexture
 * then lets the pipeline draw the loaded effect onto the camera texture. Effects are chosen by
 * path through setEffect, whose status goes to eventListener.
 */
package com.uc.falcon;

import android.content.Context;

import com.uc.falcon.base.Detector;
import com.uc.falcon.base.Engine;
import com.uc.falcon.base.EventSink;
import com.uc.falcon.base.Reporter;
import com.uc.falcon.base.Resolver;
import com.uc.falcon.base.Stoppable;
import com.uc.falcon.base.StopWatch;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.SenseTimeFaceDetector;
import com.uc.falcon.effect.GlRenderer;
import com.uc.falcon.logging.DefaultLogger;
import com.uc.falcon.source.StringInputSource;

import java.util.Arrays;
import java.util.Comparator;

public class FalconManager {
    /**
     * Guards init, release and detectFaces; setEffect, processTexture and setEventListener run
     * without it.
     */
    private static final Object lock = new Object();

    public static EventSink eventListener;
    public static Reporter logger;
    public static Resolver<String> resourceStorage;
    public static Detector detector;
    public static Stoppable frameManager;
    public static Engine pipeline;

    public static EffectState effectState;
    public static Context appContext;

    /**
     * Keeps the application context rather than the given one, and only creates services still
     * null, so a second call reuses everything already set.
     */
    public static int init(Context context) {
        synchronized (lock) {
            appContext = context.getApplicationContext();
            if (eventListener == null) {
                eventListener = new EventSink() {
                    @Override
                    public void dispatch(int level, int code, String msg, Object extra) {
                    }
                };
            }
            if (logger == null) {
                logger = new DefaultLogger();
            }
            if (resourceStorage == null) {
                resourceStorage = new StringInputSource(context);
            }
            if (detector == null) {
                detector = new SenseTimeFaceDetector();
            }
            // The detector's getFaceCount value is both logged and returned as init's result.
            int ret = detector.getFaceCount();
            logger.report(1, "detector", "detector init->" + ret);
            if (frameManager == null) {
                frameManager = new StopWatch();
            }
            if (pipeline == null) {
                pipeline = new GlRenderer();
            }
            if (effectState == null) {
                effectState = new EffectState();
            }
            return ret;
        }
    }

    /**
     * Only the detector is released explicitly; logger, resource storage, frame manager and effect
     * state survive, and a later init recreates the rest.
     */
    public static void release() {
        synchronized (lock) {
            if (detector != null) {
                detector.release();
                detector = null;
            }
            eventListener = null;
            pipeline = null;
        }
    }

    /**
     * A null listener is replaced by a no-op, so dispatch calls elsewhere need no null check.
     */
    public static void setEventListener(EventSink listener) {
        if (listener != null) {
            eventListener = listener;
        } else {
            eventListener = new EventSink() {
                @Override
                public void dispatch(int level, int code, String msg, Object extra) {
                }
            };
        }
    }

    public static EffectState getEffectState() {
        return effectState;
    }

    /**
     * The loader's status goes to eventListener with code 4097 and the path as extra. Does nothing
     * before init or after release, while pipeline is null.
     */
    public static void setEffect(String path) {
        if (null != pipeline) {
            int ret = pipeline.loadEffect(path);
            eventListener.dispatch(4097, ret, "set effect", path);
        }
    }

    public static DetectResult detectFaces(byte[] picData, int width, int height, int mMirror) {
        synchronized (lock) {
        DetectResult result;
        // Detection only runs while the effect needs faces or is forced; otherwise an empty
        // DetectResult is returned instead of null.
        if (detector != null && effectState.isActive()) {
            result = detector.detect(0xff, width, height, picData, 3, mMirror);
            if(pipeline != null) {
                FalconEvent falconEvent = new FalconEvent();
                falconEvent.detectResult = result;
                // Faces are sorted in place, only when there are two or more, before the event is
                // queued, so pipeline and caller see the same order.
                if(result != null && result.faceCount > 1) {
                    Arrays.sort(result.faces, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareFaces((FaceInfo) o1, (FaceInfo)o2);
                        }

                        public int compareFaces(FaceInfo f1, FaceInfo f2) {
                            // Orders faces by ascending scale, e.g. scales 0.8 then 0.3 become 0.3
                            // then 0.8.
                            return f1.scale - f2.scale > 0 ? 1 : -1;
                        }
                    });
                }
                pipeline.onEvent(falconEvent);
            }
        } else {
            result = new DetectResult();
        }
        return result;
        }
    }

    /**
     * Returns 0 when no pipeline exists; otherwise the pipeline's output texture id.
     */
    public static int processTexture(int width, int height, int textureId) {
        if (null == pipeline)
            return 0;
        return pipeline.processTexture(width, height, textureId);
    }

    /**
     * For GlRenderer, releaseGl() frees GL objects, so this must run on the thread that owns the GL
     * context.
     */
    public static void releasePipeline() {
        if (null != pipeline) {
            pipeline.releaseGl();
        }
    }

    /**
     * Highest effect versionCode accepted; EffectParser rejects effects that declare a larger one.
     */
    public static int getVersionCode() {
        return 104;
    }
}
