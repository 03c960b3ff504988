/*
 * Combines the system and fused trackers into one process-wide location source. Both trackers send
 * fixes to onLocation, which hands them to LocationCache, and startTracking and stopTracking drive
 * the two trackers together. The cache is loaded from preferences on the first getLocationInfo or
 * by a task that refreshLocation posts, and the started flag then skips further loads.
 */
package com.uc.vadda.manager.location;

import android.location.Location;

import com.uc.vadda.util.TaskScheduler;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationService {

    private SystemLocationTracker systemTracker;
    private GmsLocationTracker gmsTracker;
    private LocationCache locationCache;
    /**
     * Set only after a load finishes, so a getLocationInfo call made while refreshLocation's
     * posted task is still pending loads the cache too.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * 获取位置信息
     * @return LocationInfo
     */
    public LocationInfo getLocationInfo() {
        if (!started.get()) {
            locationCache.loadCachedLocation(systemTracker);
            started.set(true);
        }
        return locationCache.getLocationInfo();
    }

    /**
     * 首次调用时异步加载缓存的位置，并重置Geocoder标记
     */
    public void refreshLocation() {
        if (!started.get()) {
            TaskScheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    locationCache.loadCachedLocation(systemTracker);
                    started.set(true);
                }
            });
        }
        // Runs on every call, letting a Geocoder disabled by an earlier error be tried again.
        LocationUtils.resetGeocoderFlag();
    }

    /**
     * 开始跟踪
     */
    public void startTracking() {
        systemTracker.start();
        gmsTracker.start();
    }

    /**
     * 停止跟踪
     */
    public void stopTracking() {
        systemTracker.stop();
        gmsTracker.stop();
    }

    /**
     * 位置回调
     * @param location 位置
     */
    private void onLocation(Location location) {
        locationCache.updateLocation(location);
    }

    private LocationService() {
        systemTracker = new SystemLocationTracker(new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                onLocation(location);
            }
        });
        gmsTracker = new GmsLocationTracker(new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                onLocation(location);
            }
        });
        locationCache = new LocationCache();
    }

    private static class Holder {
        /**
         * The holder class defers building the service and its trackers until the first
         * getInstance call.
         */
        private static LocationService INSTANCE = new LocationService();
    }

    public static LocationService getInstance() {
        return Holder.INSTANCE;
    }
}
