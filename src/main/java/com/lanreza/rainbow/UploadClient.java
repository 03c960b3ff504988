/*
 * Client-side proxy to the upload service: a lazily created singleton binds UploadFileService
 * through the application context, registers one callback stub with it, and relays each callback
 * to the UploadListeners on UploadConfig's handler. Every call that needs the service goes through
 * getUploadService, which starts a bind when no interface is held. Because binding completes later
 * in onServiceConnected, removals and success-action registrations made before then are queued and
 * replayed on connection, while addUploadTask just returns -1. Binding reads the application from
 * UploadConfig, so init must run first for it to succeed. destroy unregisters, unbinds and drops
 * the singleton, and a service disconnect triggers it.
 */
package com.lanreza.rainbow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanreza.rainbow.bean.IUploadFileCallback;
import com.lanreza.rainbow.bean.UploadFileInterface;
import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.service.UploadFileService;
import com.lanreza.rainbow.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class UploadClient extends ListenerList<UploadListener> {

    static String TAG = "UploadClient";

    private static UploadClient instance;

    /**
     * Creates the singleton on first use under the class lock; after destroy sets instance to
     * null, the next call builds a fresh client with empty queues, no listeners and no bound
     * service.
     */
    public static UploadClient getInstance() {
        if (instance == null) {
        	synchronized (UploadClient.class) {
        		if (instance == null) {
        			instance = new UploadClient();
        		}	
			}
        }
        return instance;
    }

    /**
     * Starts binding early so the service may already be connected when tasks are added; it
     * returns before the connection completes.
     */
    public static void connect() {
      	UploadClient.getInstance().getUploadService();
    }

    /**
     * Order matters: the callback is unregistered while the interface is still held, then the
     * connection is released and the singleton dropped.
     */
    public static void destroy() {
        Logger.log(TAG, "destroy");
        UploadClient.getInstance().unregisterCallback();
        UploadClient.getInstance().unbindUploadService();
        instance = null;
    }

    private UploadFileInterface uploadService;
    /**
     * One stub serves all listeners; each method captures its arguments as finals and posts the
     * fan-out to UploadConfig's handler, so listeners run on that handler's thread rather than the
     * thread the service calls in on.
     */
    IUploadFileCallback.Stub serviceCallback = new IUploadFileCallback.Stub() {
        @Override
        public void onError(final UploadMasterInfo uploadMasterInfo, final String error) {
            UploadConfig.post(new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : UploadClient.this.listeners) {
                        listener.onUploadFailed(uploadMasterInfo, error);
                    }
                }
            });
            // Logged right after posting, so this line usually appears before the listeners have
            // run.
            Logger.log(TAG, "onUploadFailed   taskInfo:" + uploadMasterInfo.id);
        }

        @Override
        public void onStart(final UploadMasterInfo uploadMasterInfo) {
            UploadConfig.post(new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : UploadClient.this.listeners) {
                        listener.onUploadStart(uploadMasterInfo);
                    }
                }
            });
            Logger.log(TAG, "onUploadStart   taskInfo:" + uploadMasterInfo.id);
        }

        @Override
        public void onSuccess(final UploadMasterInfo uploadMasterInfo) {
            UploadConfig.post(new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : UploadClient.this.listeners) {
                        listener.onUploadSuccess(uploadMasterInfo);
                    }
                }
            });
            Logger.log(TAG, "onUploadSuccess   taskInfo:" + uploadMasterInfo.id);
        }

        @Override
        public void onStopped(final UploadMasterInfo uploadMasterInfo) {
            UploadConfig.post(new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : UploadClient.this.listeners) {
                        listener.onUploadStopped(uploadMasterInfo);
                    }
                }
            });
            Logger.log(TAG, "onUploadStopped   taskInfo:" + uploadMasterInfo.id);
        }

        // Unlike start, success, stop and error, progress and action results are not logged, so
        // frequent progress updates only add handler posts.
        @Override
        public void onProgress(final UploadMasterInfo uploadMasterInfo, final long currentSize, final long totalSize) {
            UploadConfig.post(new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : UploadClient.this.listeners) {
                        listener.onUploadProgress(uploadMasterInfo, currentSize, totalSize);
                    }
                }
            });
        }

        @Override
        public void onActionResult(final UploadMasterInfo uploadMasterInfo, final String result) {
            UploadConfig.post(new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : UploadClient.this.listeners) {
                        listener.onUploadActionResult(uploadMasterInfo, result);
                    }
                }
            });
        }

    };

    /**
     * The returned flag says whether bindService accepted the request, not whether the service is
     * connected; the interface is only set later in onServiceConnected. BIND_AUTO_CREATE creates
     * the service if it is not running. On an exception the connection is released and false
     * returned.
     */
    private boolean bindUploadService() {
        boolean result = false;
        if (uploadService == null) {
            try {
                Intent service = new Intent(UploadConfig.getInstance().getApplication(), UploadFileService.class);
                result = UploadConfig.getInstance().getApplication().bindService(service, connection, Context.BIND_AUTO_CREATE);
                
            } catch (final Exception e) {
                e.printStackTrace();
                unbindUploadService();
                uploadService = null;
                result = false;
            }
        }
        return result;
    }

    /**
     * Failures are printed and swallowed, for example unbinding a connection that was never
     * registered throws IllegalArgumentException.
     */
    private void unbindUploadService() {
        try {
            UploadConfig.getInstance().getApplication().unbindService(connection);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Requests made before the service is bound; replayed once it connects.
    private List<String> pendingSuccessActions = new ArrayList<String>();

    /**
     * Arguments of a removeUploadTask call made while unbound, kept in call order so the removal
     * can be replayed once the service connects.
     */
    private class PendingRemoval {
        UploadMasterInfo info;
        boolean deleteFiles;
    }

    private List<PendingRemoval> pendingRemovals = new ArrayList<PendingRemoval>();

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.log(TAG, "onServiceConnected");
            // The queues are replayed only when asInterface yields a non-null interface.
            uploadService = UploadFileInterface.UploadFileStub.asInterface(service);
            if (uploadService != null) {
                try {
                	// A registration failure is only printed; the queues are still replayed, so
                	// tasks can run without events reaching listeners.
                	uploadService.registerCallback(serviceCallback);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // getUploadService now returns the interface just stored, so these calls start no
                // new bind; each failure is printed and skipped so the remaining entries still
                // run.
                for (int i = 0; i < pendingSuccessActions.size(); ++i) {
                    try {
                    	getUploadService().setSuccessAction(pendingSuccessActions.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Cleared after the loop so each queued action is sent once.
                pendingSuccessActions.clear();

                for (int i = 0; i < pendingRemovals.size(); ++i) {
                    PendingRemoval pr = pendingRemovals.get(i);
                    try {
                    	// Queued removals get prepareInfo only now, at replay time.
                    	getUploadService().removeTask(UploadInfoHelper.prepareInfo(pr.info), pr.deleteFiles);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                pendingRemovals.clear();

                // Listeners learn of the connection only after both queues have been replayed.
                UploadConfig.post(new Runnable() {
                    @Override
                    public void run() {
                        for (UploadListener listener : UploadClient.this.listeners) {
                            listener.onServiceConnectionChanged(true);
                        }
                    }
                });
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Listeners hear false through a posted runnable, so they may run after destroy below
            // has already unbound and dropped the singleton.
            UploadConfig.post(new Runnable() {
                @Override
                public void run() {
                    for (UploadListener listener : UploadClient.this.listeners) {
                        listener.onServiceConnectionChanged(false);
                    }
                }
            });
            UploadClient.destroy();
            // Cleared after destroy has used the interface to unregister the callback.
            uploadService = null;
        }
    };

    /**
     * Any failure is printed and swallowed, so callers get no sign of whether the callback was
     * removed.
     */
    public void unregisterCallback() {
        try {
        	getInstance().getUploadService().unregisterCallback(serviceCallback);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result means a bind was just requested or failed; callers must handle null because
     * the connection arrives asynchronously.
     */
    private UploadFileInterface getUploadService() {
        Logger.log(TAG, "getUploadService");
        if (uploadService == null) {
            bindUploadService();
        }
        return uploadService;
    }

    /**
     * Returns the service's result for the prepared info, or -1 when unbound or on any exception;
     * an add made before connection is not queued, though the call does start binding.
     */
    public int addUploadTask(UploadMasterInfo info) {
        Logger.log(TAG, "addUploadTask");
        try {
        	int result = -1;
        	if (getUploadService() != null) {
        		result = getUploadService().addTask(UploadInfoHelper.prepareInfo(info));	
			}
            return result;
        } catch (final Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * While unbound, the request is queued for replay and false is returned even though the
     * removal will still happen; otherwise returns the service's answer.
     */
    public boolean removeUploadTask(UploadMasterInfo info, boolean deleteFiles) {
        Logger.log(TAG, "removeUploadTask");
        try {
        	boolean result = false;
        	if (getUploadService() == null) {
            	PendingRemoval remove = new PendingRemoval();
                remove.info = info;
                remove.deleteFiles = deleteFiles;
                pendingRemovals.add(remove);
			}else {
				result = getUploadService().removeTask(UploadInfoHelper.prepareInfo(info), deleteFiles);
			}
            return result;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the class's fully qualified name, not the class itself; a null class is ignored, and
     * while unbound the name is queued for onServiceConnected.
     */
    public void registerUploadSuccessAction(Class<? extends UploadSuccessAction> cls) {
        Logger.log(TAG, "registerUploadSuccessAction");
        if (cls != null) {
            try {
                if (getUploadService() == null) {
                	pendingSuccessActions.add(cls.getName());
                }else {
                	getUploadService().setSuccessAction(cls.getName());
				}
            }  catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
