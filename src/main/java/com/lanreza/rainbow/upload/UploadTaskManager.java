/*
 * Keeps one shared list of upload tasks and saves it to a file as a 4-byte id counter followed by
 * the whole list as JSON, rebuilding the list from that file when the singleton is first created.
 * addUploadTask gives a new task an id, matches it against the stored list by id, wraps the
 * caller's callback and hands the task to UploadScheduler. The wrapper sets each task's state from
 * scheduler events and rewrites the file, so the saved copy follows progress. Pause and delete
 * find the stored task by id, stop it in the scheduler and tell the global UploadStatusListener.
 * Access to the list is guarded by locking on the list itself.
 */
package com.lanreza.rainbow.upload;

import android.util.Log;

import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.bean.UploadSlaverInfo;
import com.lanreza.rainbow.UploadStatusListener;
import com.lanreza.rainbow.UploadConfig;
import com.lanreza.rainbow.service.UploadFileService;
import com.lanreza.rainbow.util.FileUtil2;
import com.lanreza.rainbow.util.JsonUtils;
import com.lanreza.rainbow.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 后台任务调度
 * */
public class UploadTaskManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * manager.
     */
    private static volatile UploadTaskManager instance = null;
    private File storageFile;
    private UploadScheduler scheduler;
    /**
     * Each task is matched by its id field, not by object identity; whoever locks this list may
     * read or change it.
     */
    private List<UploadMasterInfo> uploadTasks;
    /**
     * The last id handed out, saved as the first int of the storage file so that ids keep rising
     * across restarts; it stays 1 if nothing could be loaded.
     */
    private int 
    taskIdCounter = 1;

    // 初始化时，会从磁盘读取之前的任务列表
    private UploadTaskManager() {
        // 初始化缓存文件路径
        String storageDir = null;
        // The list holds the upload tickets, so it is kept in the app files directory, else at a
        // relative "upload" path.
        if (UploadFileService.getAppContext() != null){
            storageDir = UploadFileService.getAppContext().getFilesDir().getAbsolutePath();
        }

        if(storageDir != null) {
            String file = storageDir + "/nemo/";
            new File(file).mkdirs();
            storageFile = new File(file + "upload");
        } else {
        	storageFile = new File("upload");
        }

        scheduler = new UploadScheduler();
        uploadTasks = new ArrayList<UploadMasterInfo>();
        // Loading runs after the list exists, because loadFromStorage clears and refills it.
        loadFromStorage();

    }

    /** 获取上传管理单例实例 */
    public static UploadTaskManager getInstance() {
        if (null == instance) {
            synchronized (UploadTaskManager.class) {
                if (null == instance) {
                    instance = new UploadTaskManager();
                }
            }
        }
        return instance;
    }

    /** 获取文件的分块上传的总块数    */
    public static int getSliceCount(long fileSize) {
        // Chunks are 524288 bytes. For example, 1048577 bytes gives 2 full chunks plus 1 for the
        // remainder, so 3; 524288 gives 1, and so do 0 and negative sizes.
        if (fileSize <= 524288L) {
            return 1;
        } else {
            if (fileSize % 524288L == 0) {
                return (int) (fileSize / 524288L);
            } else {
                return (int) (fileSize / 524288L) + 1;
            }
        }
    }

    /** 从磁盘某文件读取上传中的列表 */
    private void loadFromStorage() {
        // Any failure, including a missing file on first run, is only logged, leaving the list
        // empty and the counter at its current value.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(storageFile));
            taskIdCounter = dis.readInt();
            // The file format is one int followed by JSON to the end of the file, so every byte
            // after the int is taken as JSON text.
            byte[] jsonBytes = new byte[dis.available()];
            dis.read(jsonBytes);
            String json = new String(jsonBytes);
            List<UploadMasterInfo> list = JsonUtils.parseList(json,UploadMasterInfo.class);
            synchronized (uploadTasks) {
                uploadTasks.clear();
                for (UploadMasterInfo taskInfo : list) {
                    Map<String, UploadSlaverInfo> fields = taskInfo.uploadFiles;
                    for (Map.Entry<String, UploadSlaverInfo> entry : fields.entrySet()) {
                        String filePath = entry.getValue().filePath;
                        File file = new File(filePath);
                        // A file that exists and has content counts as at least one chunk, even if
                        // a chunk count of zero or less was saved.
                        if (file.exists() && file.length() > 0 && entry.getValue().chunkNumber <= 0) {
                            entry.getValue().chunkNumber = 1;
                        }
                    }
                    // A loaded task that does not have state 3 (the state onSuccess sets) is reset
                    // to 4, the state onFailed sets.
                    if (taskInfo.state != 3) {
                        taskInfo.state = 4;
                    }
                    // A task that has no files is dropped during loading.
                    if (fields.size() > 0) {
                        uploadTasks.add(taskInfo);
                    }
                }
            }
            Logger.info("UploadSDK", "readFromStorage mUploadTaskList.size=" + uploadTasks.size());
        } catch (Exception e) {
            Logger.error("UploadSDK", "readFromStorage error " + e.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** 保存列表变化到磁盘 */
    private void saveToStorage() {
        synchronized (uploadTasks) {
            DataOutputStream dos = null;
            try {
                // The file is deleted and rewritten in full on every save, holding the list lock
                // so the JSON and the counter come from one state.
                storageFile.delete();
                storageFile.createNewFile();
                byte[] bytes = JsonUtils.toJson(uploadTasks).getBytes();
                dos = new DataOutputStream(new FileOutputStream(storageFile));
                dos.writeInt(taskIdCounter);
                dos.write(bytes);
                dos.flush();
            } catch (Exception e) {
                Logger.error("UploadSDK", "saveToStorage error " + e.getMessage());
            } finally {
                if (dos != null) {
                    try {
                    	dos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        Log.i("UploadSDK", "saveUploadInfoToStorage");
    }

    /**
     * Returns a new list, so callers can change it without touching the stored one; the tasks
     * inside are the same objects.
     */
    public List<UploadMasterInfo> getUploadTasks() {
    	List<UploadMasterInfo> list = new ArrayList<UploadMasterInfo>();
    	list.addAll(uploadTasks);
        return list;
    }

    /**
     * 增加新的上传任务;如果已经有相同的任务，则走继续上传的逻辑.
     * */
    public synchronized int addUploadTask(UploadMasterInfo taskInfo,UploadScheduler.TaskListener callback) {
        boolean isRetry = false;
        // An id of zero or less marks a new task, which gets the next counter value. A positive id
        // counts as a retry, and its retry count goes up.
        if(taskInfo.id <= 0) {
        	taskIdCounter += 1;
        	taskInfo.id = taskIdCounter;
        } else {
            isRetry = true;
        }

        // If a task with this id is already stored, that stored object replaces the caller's from
        // here on.
        taskInfo = findOrAddTask(taskInfo);
        UploadScheduler.TaskListener newCallback = wrapCallback(callback);
        Log.i("UploadSDK", "addUploadTask isRetry=" + isRetry + ", taskInfo="+taskInfo);
        if (isRetry) {
            taskInfo.taskRetryTimes++;
            saveToStorage();
        }
        // State 3 tasks get no onTaskStarted report, but they are still handed to the scheduler.
        if (taskInfo.state != 3) {
        	UploadStatusListener listener = UploadConfig.getInstance().getStatusListener();
        	if(listener != null){
        		listener.onTaskStarted(taskInfo);
        	}
        }
        // The scheduler gets the wrapped callback, so every event first passes through
        // wrapCallback.
        scheduler.addUploadTask(taskInfo, newCallback);
        return taskInfo.id;
    }

    /** 停止任务 */
    public void pauseUploadTask(UploadMasterInfo taskInfo) {
        if (taskInfo != null) {
        	UploadMasterInfo masterInfo = null;
        	synchronized (uploadTasks) {
				Iterator<UploadMasterInfo> it = uploadTasks.iterator();
				while(it.hasNext()) {
					UploadMasterInfo item = it.next();
					if(item.id == taskInfo.id) {
						masterInfo = item;
						break;
					}
				}
			}
        	// If no stored task matches, nothing is stopped, but listeners still get onStop with
        	// the caller's object.
        	if(masterInfo != null) {
        		scheduler.stopUploadTask(masterInfo,false);
        		taskInfo = masterInfo;
        	}
        	UploadStatusListener listener = UploadConfig.getInstance().getStatusListener();
        	if(listener != null) {
        		listener.onStop(taskInfo);
        	}
        }
    }

    /** 删除任务 */
    public void deleteUploadTask(UploadMasterInfo taskInfo,boolean deleteCacheFiles) {
        if (taskInfo != null) {
        	Log.i("UploadSDK", "deleteUploadTask task:" + taskInfo);
        	UploadMasterInfo masterInfo = null;
        	synchronized (uploadTasks) {
				Iterator<UploadMasterInfo> it = uploadTasks.iterator();
				while(it.hasNext()) {
					UploadMasterInfo item = it.next();
					if(item.id == taskInfo.id) {
						masterInfo = item;
						break;
					}
				}
			}
        	if(masterInfo != null) {
        		scheduler.stopUploadTask(masterInfo,true);
        	} else {
        		// With no stored match, the caller's object is used for removal and for the
        		// deleted event.
        		masterInfo = taskInfo;
        	}
        	
        	synchronized (uploadTasks) {
				// Both objects are removed, because the stored one and the caller's may be
				// different instances.
				uploadTasks.remove(masterInfo);
				uploadTasks.remove(taskInfo);
			}
            saveToStorage();
            // Only the caller's file map is walked here, and onTaskDeleted is sent only on this
            // branch.
            if(deleteCacheFiles && taskInfo.uploadFiles != null) {
        		for(Map.Entry<String, UploadSlaverInfo> entry : taskInfo.uploadFiles.entrySet()) {
        			UploadSlaverInfo slaverInfo = entry.getValue();
    				FileUtil2.deleteFile(new File(slaverInfo.filePath));
        		}
        		UploadStatusListener listener = UploadConfig.getInstance().getStatusListener();
        		if(listener != null) {
        			listener.onTaskDeleted(masterInfo);
        		}
        	}
        }
    }
    
    private UploadScheduler.TaskListener wrapCallback(final UploadScheduler.TaskListener listener) {
    	return new UploadScheduler.TaskListener() {

			@Override
			public void onSuccess(UploadMasterInfo task) {
				// The earlier state is kept so that a task already in state 3 does not get a
				// second onTaskSucceeded.
				int preState = task.state;
				task.state = 3;
				// Saving both before and after the inner listener also keeps any changes that
				// listener makes to the task.
				saveToStorage();
				if (listener != null) {
					listener.onSuccess(task);
				}
				saveToStorage();

				Log.i("UploadSDK", "onUploadSuccess preState:"+preState+", task:" + task);
				if (preState != 3) {
					UploadStatusListener statusListener = UploadConfig.getInstance().getStatusListener();
					if (statusListener != null) {
						statusListener.onTaskSucceeded(task);
					}
				}
			}

			@Override
			public void onFailed(UploadMasterInfo task, String error) {
				// A failure always sets state 4 and always tells the global listener, whatever the
				// previous state.
				task.state = 4;
				saveToStorage();
				if (listener != null) {
					listener.onFailed(task, error);
				}
				saveToStorage();

				UploadStatusListener statusListener = UploadConfig.getInstance().getStatusListener();
				if (statusListener != null) {
					statusListener.onFailure(task, error);
				}
			}

			@Override
			public void onStopped(UploadMasterInfo task) {
				// Stopping saves state 5 but sends nothing to the global listener; pauseUploadTask
				// and deleteUploadTask do that themselves.
				task.state = 5;
				if (listener != null) {
					listener.onStopped(task);
				}
				saveToStorage();
			}

			@Override
			public void onProgress(UploadMasterInfo task, long uploadedSize,
					long totalSize) {
				// Progress is passed on without saving, so no file write happens per chunk.
				if (listener != null) {
					listener.onProgress(task, uploadedSize, totalSize);
				}
			}

			@Override
			public void onTokenReceived(UploadMasterInfo task) {
				// State 2 is saved after the inner listener has handled the token, so whatever
				// that listener puts on the task is written too.
				task.state = 2;
				if (listener != null) {
					listener.onTokenReceived(task);
				}
				saveToStorage();
			}

		};
    }
    
    private UploadMasterInfo findOrAddTask(final UploadMasterInfo task) {
		UploadMasterInfo masterInfo = null;
		synchronized (uploadTasks) {
			Iterator<UploadMasterInfo> it = uploadTasks.iterator();
			while(it.hasNext()) {
				UploadMasterInfo item = it.next();
				if(item.id == task.id) {
					masterInfo = item;
					break;
				}
			}
			// A new task is added and saved under the same lock, and onTaskAdded fires only here,
			// so a retried id never reports as added again.
			if(masterInfo == null) {
				uploadTasks.add(task);
				saveToStorage();
				masterInfo = task;
                UploadStatusListener listener = UploadConfig.getInstance().getStatusListener();
                if (listener != null) {
                	listener.onTaskAdded(masterInfo);
                }
			}
		}
		return masterInfo;
	}

}
