package com.lanreza.rainbow;

import com.lanreza.rainbow.bean.UploadMasterInfo;

/**
 * Per-task status hooks of UploadTaskManager: a task added, failed, stopped, deleted, started and
 * succeeded; UploadConfig holds a single instance set through setStatusListener.
 */
public interface UploadStatusListener {
	public void onTaskAdded(UploadMasterInfo masterInfo);
	public void onFailure(UploadMasterInfo masterInfo, String result);
	public void onStop(UploadMasterInfo masterInfo);
	public void onTaskDeleted(UploadMasterInfo masterInfo);
	public void onTaskStarted(UploadMasterInfo masterInfo);
	public void onTaskSucceeded(UploadMasterInfo masterInfo);
}
