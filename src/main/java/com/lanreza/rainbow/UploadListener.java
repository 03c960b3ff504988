/*
 * Events UploadClient delivers on UploadConfig's handler for each upload callback from the
 * service, plus connection changes when the service binds or disconnects.
 */
package com.lanreza.rainbow;

import com.lanreza.rainbow.bean.UploadMasterInfo;

public interface UploadListener {
  public void onUploadStart(UploadMasterInfo info);
  public void onUploadProgress(UploadMasterInfo info, long currentSize, long totalSize);
  public void onUploadSuccess(UploadMasterInfo info);
  public void onUploadStopped(UploadMasterInfo info);
  public void onUploadActionResult(UploadMasterInfo info, String result);
  public void onUploadFailed(UploadMasterInfo info, String errorInfo);
  public void onServiceConnectionChanged(boolean isConnect);
}
