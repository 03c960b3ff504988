/*
 * Runs the upload engine as a bound service. Clients reach it through the binder, which passes
 * task add, remove, pause and list calls to UploadTaskManager, with this service as the task
 * listener. Progress and outcome events from tasks are sent to every registered remote callback,
 * and callbacks whose calls throw RemoteException are dropped. On success or failure it can also
 * load an action class by the name given to setSuccessAction, which is kept in preferences across
 * restarts. The shared connectivity receiver restarts tasks in state 4 or 1 whenever a Wi-Fi or
 * mobile connection appears.
 */
package com.lanreza.rainbow.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lanreza.rainbow.UploadInfoHelper;
import com.lanreza.rainbow.UploadSuccessAction;
import com.lanreza.rainbow.bean.IUploadFileCallback;
import com.lanreza.rainbow.bean.UploadFileInterface;
import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.upload.UploadScheduler;
import com.lanreza.rainbow.upload.UploadTaskManager;
import com.lanreza.rainbow.util.PrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 上传服务{@link Service}的实现类，外面持有服务的代理类{@link UploadFileInterface}，
 * 内部实现类为{@link #binder}。内部有{@link #callbacks}，保存了所有注册的客户端的回调接口。
 */
public class UploadFileService extends Service implements UploadSuccessAction.Callback2, UploadScheduler.TaskListener {
    static String TAG = "UploadSDK";

    /**
     * 上传完成后需要实例化并通知的业务类的类名
     */
    String usccName;
    /**
     * 网络监听器
     */
    ConnectChangedReceiver.NetworkChangeListener networkListener;
    private static Context appContext;

    /**
     * Set in onCreate, so this returns null until the service has been created once.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Restores the action class name saved by setSuccessAction or onDestroy; an empty value
        // means no action is loaded.
        usccName = PrefsUtils.getString("key_pre_uscc_name", "");
        ConnectChangedReceiver.register(this);
        networkListener = new ConnectChangedReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(int oldType, int newType) {
                // Only a change to mobile (0) or Wi-Fi (1) restarts tasks; losing the connection
                // (-1) does nothing here.
                switch (newType) {
                    case ConnectivityManager.TYPE_MOBILE:
                        restartUploadTasks();
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        restartUploadTasks();
                        break;
                }
            }
        };
        ConnectChangedReceiver.getInstance().addListener(networkListener);
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("UploadSDK", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before unregistering, so the shared receiver stops holding this
        // service.
        ConnectChangedReceiver.getInstance().removeListener(networkListener);
        ConnectChangedReceiver.unregister(this);
        // Saved only when non-empty, so an empty name never overwrites a stored one.
        if (!TextUtils.isEmpty(usccName)) {
            PrefsUtils.saveString("key_pre_uscc_name", usccName);
        }
        callbacks.clear();
        Log.i(TAG, "onDestroy");
    }

    /**
     * 持有{@link IUploadFileCallback}的集合
     */
    private CopyOnWriteArrayList<IUploadFileCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onBind");
        // Every client callback is dropped on unbind; a client that binds again must register
        // again.
        callbacks.clear();
        return super.onUnbind(intent);
    }

    Binder binder = new UploadFileInterface.UploadFileStub() {

        @Override
        public void registerCallback(IUploadFileCallback callback) {
            // The copy-on-write list lets the event loops iterate while a client registers or
            // unregisters, and the contains checks keep each callback at most once.
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void unregisterCallback(IUploadFileCallback callback) {
            if (callback != null && callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }

        @Override
        public List<UploadMasterInfo> getTasks() {
            return UploadTaskManager.getInstance().getUploadTasks();
        }

        @Override
        public int addTask(UploadMasterInfo uploadMaster) {
            try {
                // Returns whatever UploadTaskManager returns; any exception is printed and
                // reported as -1.
                return UploadTaskManager.getInstance().addUploadTask(uploadMaster, UploadFileService.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        public boolean removeTask(UploadMasterInfo uploadMaster, boolean deleteFiles) {
            try {
                // true only when the deletion threw nothing; deleteFiles is passed through
                // unchanged.
                UploadTaskManager.getInstance().deleteUploadTask(uploadMaster, deleteFiles);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void pauseTask(UploadMasterInfo uploadMaster) {
            try {
                UploadTaskManager.getInstance().pauseUploadTask(uploadMaster);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setSuccessAction(String uscc) {
            try {
                // Empty names are ignored, so a stored action cannot be cleared through this call.
                if (!TextUtils.isEmpty(uscc)) {
                    usccName = uscc;
                    PrefsUtils.saveString("key_pre_uscc_name", usccName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onSuccess(UploadMasterInfo um) {
        // Remote calls that fail are collected and removed after the loop, not during it;
        // prepareInfo runs once for each callback.
        List<IUploadFileCallback> errors = new ArrayList<>();
        for (IUploadFileCallback callback : callbacks) {
            try {
                callback.onSuccess(UploadInfoHelper.prepareInfo(um));
            } catch (RemoteException e) {
                Log.e(TAG, "error", e);
                errors.add(callback);
            }
        }
        if (errors.size() != 0) {
            callbacks.removeAll(errors);
        }
        if (!TextUtils.isEmpty(usccName)) {
            try {
                // Loaded by reflection, so the class needs a public no-argument constructor and
                // must be an UploadSuccessAction; any failure, including a bad cast, is only
                // logged.
                UploadSuccessAction uploadSuccessAction = (UploadSuccessAction) Class.forName(usccName).newInstance();
                uploadSuccessAction.execute(um, this);
            } catch (Throwable e) {
                Log.e(TAG, "error", e);
            }
        }
    }

    @Override
    public void onComplete(UploadMasterInfo um, String response) {
        // Same pattern: a RemoteException marks that client as gone, and it is removed once the
        // loop ends.
        List<IUploadFileCallback> errors = new ArrayList<>();
        for (IUploadFileCallback callback : callbacks) {
            try {
                callback.onActionResult(UploadInfoHelper.prepareInfo(um), response);
            } catch (RemoteException e) {
                Log.e(TAG, "error", e);
                errors.add(callback);
            }
        }
        if (errors.size() != 0) {
            callbacks.removeAll(errors);
        }
    }

    @Override
    public void onStopped(UploadMasterInfo um) {
        List<IUploadFileCallback> errors = new ArrayList<>();
        for (IUploadFileCallback callback : callbacks) {
            try {
                callback.onStopped(UploadInfoHelper.prepareInfo(um));
            } catch (RemoteException e) {
                Log.e(TAG, "error", e);
                errors.add(callback);
            }
        }
        if (errors.size() != 0) {
            callbacks.removeAll(errors);
        }
    }

    @Override
    public void onProgress(UploadMasterInfo um, long current, long total) {
        List<IUploadFileCallback> errors = new ArrayList<>();
        for (IUploadFileCallback callback : callbacks) {
            try {
                // current and total pass through unchanged to each client.
                callback.onProgress(UploadInfoHelper.prepareInfo(um), current, total);
            } catch (RemoteException e) {
                Log.e(TAG, "error", e);
                errors.add(callback);
            }
        }
        if (errors.size() != 0) {
            callbacks.removeAll(errors);
        }
    }

    @Override
    public void onTokenReceived(UploadMasterInfo um) {
        List<IUploadFileCallback> errors = new ArrayList<>();
        for (IUploadFileCallback callback : callbacks) {
            try {
                // A received token is reported to clients as the start of the upload.
                callback.onStart(UploadInfoHelper.prepareInfo(um));
            } catch (RemoteException e) {
                Log.e(TAG, "error", e);
                errors.add(callback);
            }
        }
        if (errors.size() != 0) {
            callbacks.removeAll(errors);
        }
    }

    @Override
    public void onFailed(UploadMasterInfo um, String errorCode) {
        List<IUploadFileCallback> errors = new ArrayList<>();
        for (IUploadFileCallback callback : callbacks) {
            try {
                callback.onError(UploadInfoHelper.prepareInfo(um), errorCode);
            } catch (RemoteException e) {
                Log.e(TAG, "error", e);
                errors.add(callback);
            }
        }
        if (errors.size() != 0) {
            callbacks.removeAll(errors);
        }
        if (!TextUtils.isEmpty(usccName)) {
            try {
                // Same loading as onSuccess, but the failure is passed along; the action's report comes back through onComplete.
                UploadSuccessAction uploadSuccessAction = (UploadSuccessAction) Class.forName(usccName).newInstance();
                uploadSuccessAction.executeWithArg(um, errorCode, this);
            } catch (Throwable e) {
                Log.e(TAG, "error", e);
            }
        }
    }

    /**
     * 重新开始状态为 4 或 1 的上传任务
     */
    private void restartUploadTasks() {
        Log.i(TAG, "restartUploadTaskAll");
        // Tasks in state 4 or 1 go back to addUploadTask with this service as listener; other
        // states are left alone, and a null list means there is nothing to restart.
        List<UploadMasterInfo> uploadTasks = UploadTaskManager.getInstance().getUploadTasks();
        if (uploadTasks == null) {
            return;
        }
        uploadTasks.size();
        for (UploadMasterInfo info : uploadTasks) {
            if (info.state == 4 || info.state == 1) {
                UploadTaskManager.getInstance().addUploadTask(info, this);
            }
        }
    }
}
