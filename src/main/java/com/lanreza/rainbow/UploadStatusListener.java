package com.lanreza.rainbow;

import com.lanreza.rainbow.bean.UploadMasterInfo;

/**
 * Per-task status hooks; UploadConfig holds a single instance set through setStatusListener.
 */
public interface UploadStatusListener {
	public void onSuccess(UploadMasterInfo masterInfo);
	public void onFailure(UploadMasterInfo masterInfo, String result);
	public void onStop(UploadMasterInfo masterInfo);
	public void onStart(UploadMasterInfo masterInfo);
	public void onProgress(UploadMasterInfo masterInfo);
	public void onCancel(UploadMasterInfo masterInfo);
}
