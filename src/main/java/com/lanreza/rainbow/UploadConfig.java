/*
 * Holds process-wide upload settings in a lazily created singleton: the application set by init,
 * the upload URL, base request parameters, an optional ParamsProcessor, a status listener and a
 * Checker. post hands Runnables to one static Handler, which UploadClient uses to deliver listener
 * callbacks on a single thread.
 */
package com.lanreza.rainbow;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.lanreza.rainbow.util.Logger;
import com.lanreza.rainbow.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class UploadConfig {
	private static UploadConfig instance;

    /**
     * The no-argument Handler constructor binds to the current thread's Looper and throws if there
     * is none, so the class must first be touched on a looper thread such as the main thread.
     */
    private static Handler handler = new Handler();

    public static UploadConfig getInstance() {
        if (instance == null) {
        	synchronized (UploadConfig.class) {
        		if (instance == null) {
        			instance = new UploadConfig();
        		}	
			}
        }
        return instance;
    }

    public static void post(Runnable r) {
        handler.post(r);
    }

    private Application application = null;

    String uploadUrlApi;

    public void init(Application application, boolean isDebug) {
        this.application = application;
        Logger.debug = isDebug;
    }

    public Context getApplication() {
        return application;
    }

    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Copies entries into the held map, replacing earlier ones, so later edits to the caller's map
     * have no effect.
     */
    public void setParams(Map<String, String> params) {
        this.params.clear();
        this.params.putAll(params);
    }

    /**
     * Returns the live internal map, so caller edits change the stored parameters.
     */
    public Map<String, String> getParams() {
        return params;
    }

    private ParamsProcessor processor;

    public interface ParamsProcessor {
        Map<String, String> process(Map<String, String> params, Map<String, String> extras);
    }

    /**
     * Without a processor, returns a new empty map rather than params or extras.
     */
    public Map<String, String> process(Map<String, String> params, Map<String, String> extras) {
    	if (processor != null) {
        	return processor.process(params, extras);
		}
    	return new HashMap<String, String>(0);
    }

    public void setProcessor(ParamsProcessor processor) {
        this.processor = processor;
    }
    
    private UploadStatusListener statusListener;
    
	public UploadStatusListener getStatusListener() {
		return statusListener;
	}

	public void setStatusListener(UploadStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public interface Checker {
        boolean check();
    }

    private Checker checker;

    public void setChecker(Checker checker) {
        this.checker = checker;
    }

    /**
     * Creates the default checker on first call; it reports NetworkUtil.isAvailable until
     * setChecker replaces it.
     */
    public Checker getChecker() {
        if (checker == null) {
            checker = new Checker() {
                @Override
                public boolean check() {
                    return NetworkUtil.isAvailable();
                }
            };
        }
        return checker;
    }

    public String getUploadUrlApi() {
        return uploadUrlApi;
    }

    public void setUploadUrlApi(String uploadUrlApi) {
        this.uploadUrlApi = uploadUrlApi;
    }
}
