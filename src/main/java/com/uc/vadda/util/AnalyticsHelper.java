/*
 * Lazily sets up one shared analytics tracker and sends category, action and label events through
 * it. init configures the tracker from AppConfig values, and sendEvent first calls init with the
 * application context whenever the initialized flag is still false.
 */
package com.uc.vadda.util;

import android.content.Context;

import com.google.android.gms.analytics.c;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public class AnalyticsHelper {
	private static AnalyticsHelper instance;
	
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	private com.google.android.gms.analytics.g tracker;
	
	private AnalyticsHelper() {}
	
	public static AnalyticsHelper getInstance() {
		if (instance == null) {
			synchronized (AnalyticsHelper.class) {
				if (instance == null) {
					instance = new AnalyticsHelper();
				}
			}
		}
		return instance;
	}
	
	public void init(Context context) {
		synchronized (initialized) {
			if (!initialized.get()) {
				try {
					tracker = c.a(context).a(R.xml.global_tracker);
					tracker.b(AppConfig.readValue("appid"));
                    tracker.a("Tudoo");
					tracker.c(AppConfig.readValue("appver"));
					tracker.c(true);
					
					// Set only after every step above succeeds, so a thrown exception leaves the
					// flag false and the next sendEvent retries init.
					initialized.set(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
	 * send event for any event.
	 */
	public void sendEvent(String category, String action, String label) {
		synchronized (initialized) {
			if (!initialized.get()) {
				init(BaseApplication.getAppContext());
			}
		}
		
		// Stays null until init has created a tracker; events are then dropped without error.
		if(tracker != null){
			tracker.a(new com.google.android.gms.analytics.d.a().a(category).b(action).c(label).a());
		}
	}
}
