/*
 * Creates platform objects for actions and keeps them in a map keyed by the action's sequence
 * number, so later calls can look one up, remove it or broadcast an Intent to all of them. The map
 * is static but is created in the constructor, so every new instance starts the shared map empty.
 */
package com.valtano.share.core;

import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valtano.share.action.Action;
import com.valtano.share.core.util.PlatformUtil;
import com.valtano.share.platform.Platform;

public class PlatformRegistry {

	private static PlatformRegistry instance;

	private static SparseArray<Platform> platforms;
	
	public PlatformRegistry() {
		platforms = new SparseArray<Platform>();
	}
	
	public static PlatformRegistry getInstance() {
		if(instance == null) {
			synchronized (PlatformRegistry.class) {
				if(instance == null) {
					instance = new PlatformRegistry();
				}
			}
		}
		return instance;
	}

	/**
	 * Only "Facebook" maps to a class name; any other name yields null.
	 */
	private Platform createPlatform(String name) {
		Platform platform = null;
		if("Facebook".equals(name)) {
			platform = PlatformUtil.newPlatform("com.valtano.share.platform.FacebookPlatform");
		}
		return platform;
	}

	/**
	 * If no platform can be created, nothing is stored and the action is not started here.
	 */
	public void register(Action action) {
		if(!TextUtils.isEmpty(action.getPlatformName())) {
			Platform platform = createPlatform(action.getPlatformName());
			if(platform != null) {
				platforms.put(action.getSeqNum(), platform);
				platform.start(action);
			}
		}
	}
	
	public Platform getPlatform(int key) {
		return platforms.get(key);
	}

	public void remove(int key) {
		platforms.remove(key);
	}

	/**
	 * Every stored platform receives the Intent, whatever its key; each platform decides whether
	 * it applies.
	 */
	public void dispatchIntent(Intent intent) {
		if(platforms.size() > 0) {
			for(int i = 0; i < platforms.size(); i++) {
				Platform platform = platforms.valueAt(i);
				if(platform != null) {
					platform.handleIntent(intent);
				}
			}
		}
	}
}
