/*
 * Process-wide entry point that turns a VideoTask into preload work. For tasks that need a source,
 * it resolves the task URL through VideoSourceCache. Once the callback delivers a playable URL, it
 * hands that URL to PreloadManager; otherwise it preloads the task URL directly. Both helpers are
 * owned by the single instance, and release clears the source cache before cancelling pending
 * preloads.
 */
package com.uc.vadda.mediaplayer.preload;

import android.text.TextUtils;

import com.uc.vadda.util.log.Logger;

/**
 * 视频预处理，包括video source获取和视频流预加载
 * 
 */
public class PreloadTaskManager {

	/**
	 * Mutable description of one preload request. When needPreloadSource is set, url is used as
	 * the ID to resolve, and source must be "youtube".
	 */
	public static class VideoTask {
		public boolean needPreloadSource = true;
		public boolean needPreloadVideo = true;
		public String url;
		public String source;

		public String getUrl() {
			return url;
		}

		public boolean needsPreloadSource() {
			return needPreloadSource;
		}

		public boolean needsPreloadVideo() {
			return needPreloadVideo;
		}

		public String getSource() {
			return source;
		}

		@Override
		public String toString() {
			String str = "";
			str += "mVideoUrl: " + url + ", ";
			str += "mNeedPreloadSource: " + needPreloadSource + ", ";
			str += "mNeedPreloadVideo: " + needPreloadVideo + ", ";
			str += "mVideoSource: " + source;

			return "[" + str + "]";
		}
	}

	private static final String TAG = PreloadTaskManager.class.getSimpleName();
	private PreloadManager preloadManager = new PreloadManager();
	private VideoSourceCache sourceCache = new VideoSourceCache();

	/**
	 * The holder class is initialised on the first getInstance call, so the instance and its two
	 * helpers are created lazily and only once.
	 */
	private static class SingletonHolder {
		private static PreloadTaskManager INSTANCE = new PreloadTaskManager();
	}

	public static PreloadTaskManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private PreloadTaskManager() {
	}

	public boolean addTask(final VideoTask task) {
		if (task == null || TextUtils.isEmpty(task.getUrl())) {
			return false;
		}
		Logger.logObject(TAG, "add task:" + task);

		// Preload Source process
		if (task.needsPreloadSource()) {
			String videoSource = task.getSource();
			// Only the "youtube" source is handled; a null source also fails here, since equals is
			// called on the literal.
			if (!"youtube".equals(videoSource) || sourceCache == null) {
				Logger.logObject(TAG, "preload fail: can not support the video type " + videoSource);
				return false;
			}
			// task.getUrl() is passed as the video ID; the callback receives the resolved stream
			// URL, not the ID.
			sourceCache.requestSource(task.getUrl(),
					new Callback2<String>() {
						@Override
						public void onResult(String videoUrl) {
							Logger.logObject(TAG, "add onCallBack");
							addVideoPreloadTask(task, videoUrl);
						}
					});
			// Returns true as soon as the request is made, whether the source was cached, a parse
			// was started, or requestSource declined the request.
			return true;
		}

		// Preload Video process
		if (task.needsPreloadVideo() && canPreload(task)) {
			return addVideoPreloadTask(task, task.getUrl());
		}

		return true;
	}

	private boolean addVideoPreloadTask(VideoTask task, final String videoUri) {
		Logger.logObject(TAG, "addVideoPreloadTask videoUri=" + videoUri);
		// A null or empty resolved URL, as delivered when parsing finds no stream, ends here with
		// preload returning false.
		return task != null && task.needsPreloadVideo() && preloadManager != null
				&& preloadManager.preload(videoUri);
	}

	public void release() {
		if (sourceCache != null) {
			sourceCache.clearAll();
		}

		if (preloadManager != null) {
			preloadManager.clear();
		}
	}

	private boolean canPreload(VideoTask task) {
		return task != null && task.needsPreloadVideo()
				&& !TextUtils.isEmpty(task.getUrl());
	}
}
