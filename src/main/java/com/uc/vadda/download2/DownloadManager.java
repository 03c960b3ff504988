/*
 * Keeps a single DownloadManager that starts multi-part downloads on a shared cached thread pool,
 * keyed by a value derived from the target file path. Each running task sits in taskMap until it
 * succeeds, is cancelled or finally fails. A TaskListenerAdapter per task turns task events into
 * caller callbacks, analytics events and updates to metaMap. metaMap holds per-file download
 * metadata, is loaded from a JSON file once at construction and is rewritten in full after each
 * start or success, so an unfinished download's metadata survives a restart and is handed to the
 * next task for the same path.
 */
package com.uc.vadda.download2;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.JsonUtils;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
	
	
	private DownloadManager() {
		// The storage path is the config value followed directly by "AdvanceDownload", with no
		// separator added. All fields must be assigned before loadFromStorage runs, since it reads
		// storageFile and fills metaMap.
		this.storageFile = new File(AppConfig.readValue("gPathConfig") + "AdvanceDownload");
		this.metaMap = new HashMap<String, DownloadMeta>();
		this.executor = Executors.newCachedThreadPool();
		this.taskMap = new HashMap<String, MultiPartDownloadTask>();
		this.retryPolicy = new DefaultConnectionRetryStrategy();
		
		loadFromStorage();
	}
	
	

	/**
	 * Volatile so that the double-checked test in getInstance never sees a partly constructed
	 * manager.
	 */
	private static volatile DownloadManager instance = null;

	/**
	 * Thread safe singleton implementation.
	 * 
	 * @return a newly constructed or previously initialized instance of the
	 *         DownloadManager.
	 */
	public static DownloadManager getInstance() {

		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}

		return instance;
	}

	private File storageFile;
	private Map<String, DownloadMeta> metaMap;

	/**
	 * A missing or unreadable file only logs the exception and leaves metaMap empty. An empty
	 * parsed list returns before clearing, so existing entries stay.
	 */
	private void loadFromStorage() {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(storageFile);
			// Reads the whole file in one call, sized by available().
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);

			List<DownloadMeta> localDownloadMetaData = JsonUtils.fromJsonArray(new String(buffer), DownloadMeta.class);
			if (StringUtils.isEmpty(localDownloadMetaData)) {
				return;
			}
			
			synchronized(metaMap){
				metaMap.clear();
				for (DownloadMeta data : localDownloadMetaData) {
					metaMap.put(buildKey(data.path), data);
				}
			}

			Logger.logTagged(this, "readFromStorage localDownloadMetaData.size="+localDownloadMetaData.size());
		} catch (Exception e) {
			Logger.logThrowable(e, "readFromStorage error");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Rewrites the whole file from metaMap while holding the manager lock, which guards every
	 * change to metaMap.
	 */
	private void saveToStorage(){
		FileOutputStream outputStream = null;
		synchronized(this){
			try {
				storageFile.delete();
				storageFile.createNewFile();
				
				List<DownloadMeta> tempList = new ArrayList<DownloadMeta>();
				tempList.addAll(metaMap.values());
				
				byte[] buf = JsonUtils.toJson(tempList).getBytes();
				
				outputStream = new FileOutputStream(storageFile);
				outputStream.write(buf);
				outputStream.flush();
			} catch (Exception e) {
				Logger.logThrowable(e, "saveToStorage error");
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	private ExecutorService executor;
	private Map<String, MultiPartDownloadTask> taskMap;
	private DefaultConnectionRetryStrategy retryPolicy;
	
	/**
	 * True while a task for the path is in taskMap, which includes the time a failed task is being
	 * retried.
	 */
	public synchronized boolean isDownloading(String filePath){
		MultiPartDownloadTask task = taskMap.get(buildKey(filePath));
		return task!=null;
	}
	
	public synchronized void cancel(String filePath){
		MultiPartDownloadTask task = taskMap.get(buildKey(filePath));
		if(task!=null){
			task.cancel();
		}
	}	

	/**
	 * Empty URL or path is ignored. A second call for a path already downloading starts nothing
	 * new and only replaces the callback on that task's adapter.
	 */
	public synchronized void download(String videoUrl, String filePath, DownloadCallback callback){
		if(StringUtils.isEmpty(videoUrl)||StringUtils.isEmpty(filePath)){
			return;
		}
		
		MultiPartDownloadTask task = taskMap.get(buildKey(filePath));
		if(task!=null){
			if(callback!=null){
				((TaskListenerAdapter)task.getListener()).setCallback(callback);
			}
		}else{
			// Reuses stored metadata for the path if present, so a task can pick up an earlier
			// interrupted download.
			DownloadMeta downloadMeta = getOrCreateMeta(filePath);
			MultiPartDownloadTask newTask = new MultiPartDownloadTask(executor, downloadMeta, videoUrl, filePath);
			newTask.setListener(new TaskListenerAdapter(callback));
			taskMap.put(buildKey(filePath), newTask);
			executor.execute(newTask);
			Analytics.getInstance().logEvent("adownload_start", "url", videoUrl, "path", filePath);
		}
		
	}

	/**
	 * Callers must hold the manager lock, as download does, because metaMap is changed here.
	 */
	private DownloadMeta getOrCreateMeta(String path) {
		DownloadMeta downloadMeta = metaMap.get(buildKey(path));
		if(downloadMeta==null){
			downloadMeta = new DownloadMeta();
			downloadMeta.path = path;
			metaMap.put(buildKey(path), downloadMeta);
		}
		return downloadMeta;
	}
	
	/**
	 * Keys depend only on the String hashCode of the path; a null path gets its own fixed key.
	 */
	private String buildKey(String filePath) {
		return filePath == null ? "Master_null" : "master_"+filePath.hashCode();
	}

	/**
	 * Callback is replaced through a synchronized setter while the event methods read it
	 * unsynchronized.
	 */
	private class TaskListenerAdapter implements MultiPartDownloadTask.Listener{

		private DownloadCallback callback;

		public TaskListenerAdapter(DownloadCallback callback) {
			super();
			this.callback = callback;
		}

		public synchronized void setCallback(DownloadCallback callback) {
			this.callback = callback;
		}
		
		@Override
		public void onStart(MultiPartDownloadTask task) {
			synchronized (DownloadManager.this) {
				// Replaces the stored metadata with the task's current file info before persisting
				// it.
				metaMap.put(buildKey(task.getFilePath()), task.getFileInfo());
			}
			saveToStorage();
		}
		
		@Override
		public void onSuccess(MultiPartDownloadTask task) {
			synchronized (DownloadManager.this) {
				taskMap.remove(buildKey(task.getFilePath()));
				// A finished file drops its metadata, so it is not resumed later.
				metaMap.remove(buildKey(task.getFilePath()));
			}
			saveToStorage();
			
			if(callback!=null){
				callback.onSuccess();
			}
			Analytics.getInstance().logEvent("adownload_succ", "url", task.getUrl(), "path", task.getFilePath(), "message", task.getStatusMessage());
		}

		@Override
		public void onCancel(MultiPartDownloadTask task) {
			synchronized (DownloadManager.this) {
				// Only the task is dropped; its metadata stays in metaMap and storage, so a later
				// download of the same path reuses it.
				taskMap.remove(buildKey(task.getFilePath()));
			}
			if(callback!=null){
				callback.onCancel();
			}
			Analytics.getInstance().logEvent("adownload_quit", "url", task.getUrl(), "path", task.getFilePath());
		}

		@Override
		public void onProgress(MultiPartDownloadTask task, long progress, long size) {
			if(callback!=null){
				callback.onProgress(progress, size);
			}
		}
		
		@Override
		public void onFailed(MultiPartDownloadTask task, DownloadException e){
			// On retry the same task object is resubmitted and stays in taskMap, and the caller
			// sees no error until the retry policy gives up.
			boolean shouldRetry = retryPolicy.shouldRetry(task);
			if(shouldRetry){
				executor.execute(task);
			}else{
				synchronized (DownloadManager.this) {
					taskMap.remove(buildKey(task.getFilePath()));
				}
				if(callback!=null){
					callback.onError(e);
				}
				Analytics.getInstance().logEvent("adownload_fail", "url", task.getUrl(), "path", task.getFilePath(), "responseCode", e.getHttpResponseCode(), "errorCode", e.getErrorCode(), "errorMessage", e.getMessage());
			}
			
		}
	}
	
	public class DownloadMeta implements Serializable{
		public String path;
		public int state;
		public long size;
	}
	
	public interface DownloadCallback{
		void onSuccess();
		void onError(DownloadException e);
		void onProgress(long progress, long size);
		void onCancel();
	}
}
