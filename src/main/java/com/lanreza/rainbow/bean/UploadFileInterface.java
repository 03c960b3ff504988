/*
 * Defines a binder interface for managing upload tasks across processes, with a Stub for the
 * serving side and a private proxy for callers in other processes. A caller obtains an
 * implementation through asInterface. It returns the stub object itself when the binder lives in
 * the same process, and otherwise wraps the binder in the proxy. Each proxy method writes the
 * descriptor token and its arguments into a Parcel, sends them with a fixed transaction code, then
 * reads back an exception marker and any result. onTransact on the stub reads the same fields in
 * the same order and calls the matching abstract method. The codes, the descriptor string and the
 * field order form one contract, so both sides must change together.
 */
package com.lanreza.rainbow.bean;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 上传任务的跨进程接口
 */
public interface UploadFileInterface extends IInterface {

    /**
     * Through the proxy the callback travels as its binder under code 1, and a null callback is
     * sent as a null binder.
     */
    void registerCallback(IUploadFileCallback callback) throws RemoteException;

    void unregisterCallback(IUploadFileCallback callback) throws RemoteException;

    /**
     * Through the proxy the list is rebuilt from the reply with UploadMasterInfo.CREATOR. A
     * same-process caller gets the stub's own return value directly.
     */
    List<UploadMasterInfo> getTasks() throws RemoteException;

    /**
     * The proxy reads back exactly the int the implementation returned, unchanged.
     */
    int addTask(UploadMasterInfo uploadMasterInfo) throws RemoteException;

    /**
     * deleteFiles is sent as an int 1 or 0 after the task fields, and the boolean result comes
     * back the same way.
     */
    boolean removeTask(UploadMasterInfo uploadMasterInfo, boolean deleteFiles) throws RemoteException;

    void pauseTask(UploadMasterInfo uploadMasterInfo) throws RemoteException;

    void setSuccessAction(String className) throws RemoteException;

    /**
     * Serving-side base class: a subclass implements the seven task methods, and incoming
     * transactions reach them through onTransact.
     */
    abstract class UploadFileStub extends Binder implements UploadFileInterface {
        public UploadFileStub() {
            // Registers this object under the descriptor so that queryLocalInterface on the same
            // binder returns it, which lets asInterface skip the proxy in-process.
            this.attachInterface(this, "com.lanreza.rainbow.bean.IUpLoadFileInf");
        }

        /**
         * A null binder gives null. A binder whose local interface is an UploadFileInterface is
         * cast and used directly. Anything else, such as a binder from another process, is wrapped
         * in a new UploadFileProxy.
         */
        public static UploadFileInterface asInterface(IBinder ibinder) {
            if(ibinder == null) {
                return null;
            } else {
                IInterface iinterface = ibinder.queryLocalInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                return iinterface != null && iinterface instanceof UploadFileInterface?(UploadFileInterface)iinterface:new UploadFileProxy(ibinder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    data.enforceInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    this.registerCallback(IUploadFileCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    this.unregisterCallback(IUploadFileCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    List tasks = this.getTasks();
                    reply.writeNoException();
                    // The list follows the no-exception marker, matching the proxy, which calls
                    // readException before createTypedArrayList.
                    reply.writeTypedList(tasks);
                    return true;
                case 4:
                    data.enforceInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    UploadMasterInfo addInfo = null;
                    // A leading int says whether a task follows. With 0 the caller passed null and
                    // addTask receives null; with any other value an UploadMasterInfo is read from
                    // the following fields.
                    if(data.readInt() != 0) {
                        addInfo = UploadMasterInfo.CREATOR.createFromParcel(data);
                    }

                    int addResult = this.addTask(addInfo);
                    reply.writeNoException();
                    reply.writeInt(addResult);
                    return true;
                case 5:
                    data.enforceInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    UploadMasterInfo removeInfo = null;
                    if(data.readInt() != 0) {
                        removeInfo = UploadMasterInfo.CREATOR.createFromParcel(data);
                    }

                    // Read only after the task fields, because the proxy writes the flag last;
                    // reading it earlier would consume part of the task.
                    boolean deleteFiles = data.readInt() != 0;
                    boolean removeResult = this.removeTask(removeInfo, deleteFiles);
                    reply.writeNoException();
                    // Sent as 1 or 0; the proxy turns any non-zero value back into true.
                    reply.writeInt(removeResult?1:0);
                    return true;
                case 6:
                    data.enforceInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    UploadMasterInfo pauseInfo = null;
                    if(data.readInt() != 0) {
                        pauseInfo = UploadMasterInfo.CREATOR.createFromParcel(data);
                    }

                    this.pauseTask(pauseInfo);
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    String className = data.readString();
                    this.setSuccessAction(className);
                    reply.writeNoException();
                    return true;
                // Answers this code with the descriptor string alone, without reading data or
                // checking a token.
                case 1598968902:
                    reply.writeString("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    return true;
                default:
                    // Codes not handled above go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller-side implementation holding the remote binder. Each call is a transact with flags
         * 0, so the caller blocks until the stub replies.
         */
        private static class UploadFileProxy implements UploadFileInterface {
            private IBinder remote;

            UploadFileProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this proxy, so handing the proxy's binder
                // elsewhere passes on the server's binder.
                return remote;
            }

            @Override
            public void registerCallback(IUploadFileCallback callback) throws RemoteException {
                // Both parcels come from Parcel.obtain and are recycled in finally, so they are
                // released even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    _data.writeStrongBinder(callback != null?callback.asBinder():null);
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the stub recorded in the reply; on success it only
                    // consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IUploadFileCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    _data.writeStrongBinder(callback != null?callback.asBinder():null);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public List<UploadMasterInfo> getTasks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                List _result;
                try {
                    _data.writeInterfaceToken("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // A null list written by the stub arrives here as null.
                    _result = _reply.createTypedArrayList(UploadMasterInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int addTask(UploadMasterInfo uploadMasterInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    // Writes 1 and then the task fields, or only 0 for null, matching the presence
                    // flag the stub reads for code 4.
                    if(uploadMasterInfo != null) {
                        _data.writeInt(1);
                        uploadMasterInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean removeTask(UploadMasterInfo uploadMasterInfo, boolean deleteFiles) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    if(uploadMasterInfo != null) {
                        _data.writeInt(1);
                        uploadMasterInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Written after the task so the stub finds it in the same position.
                    _data.writeInt(deleteFiles?1:0);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void pauseTask(UploadMasterInfo uploadMasterInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    // Same presence-flag convention as addTask; when 0 is sent the stub calls
                    // pauseTask with null.
                    if(uploadMasterInfo != null) {
                        _data.writeInt(1);
                        uploadMasterInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // No result is read beyond the exception marker.
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void setSuccessAction(String className) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.lanreza.rainbow.bean.IUpLoadFileInf");
                    // A null name is sent as null and read back as null.
                    _data.writeString(className);
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
