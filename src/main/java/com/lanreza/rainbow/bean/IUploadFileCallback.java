/*
 * Defines the six upload events a client receives and the binder plumbing that carries them
 * between processes. The service side holds a Proxy from asInterface, and each call parcels its
 * arguments under transaction codes 1 to 6. The client's Stub subclass unpacks them in onTransact
 * and calls its own method. Both sides must keep the same order: interface token, a presence flag
 * with the UploadMasterInfo, then the extra strings or longs.
 */
package com.lanreza.rainbow.bean;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the upload service calls back into its clients with, across processes. Stub and Proxy
 * follow the same transaction layout as UploadFileInterface.
 */
public interface IUploadFileCallback extends IInterface {

    void onSuccess(UploadMasterInfo info) throws RemoteException;

    void onStart(UploadMasterInfo info) throws RemoteException;

    void onStopped(UploadMasterInfo info) throws RemoteException;

    void onError(UploadMasterInfo info, String error) throws RemoteException;

    void onProgress(UploadMasterInfo info, long currentSize, long totalSize) throws RemoteException;

    void onActionResult(UploadMasterInfo info, String result) throws RemoteException;

    /**
     * Base class the client extends; the constructor registers it under DESCRIPTOR so that
     * queryLocalInterface finds it in its own process.
     */
    abstract class Stub extends Binder implements IUploadFileCallback {
        static final String DESCRIPTOR = "com.lanreza.rainbow.bean.IUploadFileCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this returns the Stub itself, so calls skip parceling; otherwise it
         * wraps the remote binder in a Proxy. A null binder gives null.
         */
        public static IUploadFileCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUploadFileCallback) {
                return (IUploadFileCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the system's descriptor query without reading any arguments.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder's default handling.
            if (code < 1 || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // A flag of 0 means the sender passed null, and the method receives null info.
            UploadMasterInfo info = data.readInt() != 0 ? UploadMasterInfo.CREATOR.createFromParcel(data) : null;
            switch (code) {
                case 1: onSuccess(info); break;
                case 2: onStart(info); break;
                case 3: onStopped(info); break;
                case 4: onError(info, data.readString()); break;
                // Java evaluates arguments left to right, so the first long is currentSize and the
                // second is totalSize, which is the order Proxy writes them.
                case 5: onProgress(info, data.readLong(), data.readLong()); break;
                default: onActionResult(info, data.readString()); break;
            }
            // Tells the Proxy's readException that the call finished without an exception.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IUploadFileCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every transaction goes through here: token, info flag and body, then the extras in
             * order, then a blocking transact with flags 0.
             */
            private void call(int code, UploadMasterInfo info, Object... extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Only Long extras are written as longs; anything else is cast to String, so
                    // extras may only be Long or String.
                    for (Object o : extra) {
                        if (o instanceof Long) {
                            data.writeLong((Long) o);
                        } else {
                            data.writeString((String) o);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the other side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSuccess(UploadMasterInfo info) throws RemoteException {
                call(1, info);
            }

            @Override
            public void onStart(UploadMasterInfo info) throws RemoteException {
                call(2, info);
            }

            @Override
            public void onStopped(UploadMasterInfo info) throws RemoteException {
                call(3, info);
            }

            @Override
            public void onError(UploadMasterInfo info, String error) throws RemoteException {
                call(4, info, error);
            }

            @Override
            public void onProgress(UploadMasterInfo info, long currentSize, long totalSize) throws RemoteException {
                call(5, info, currentSize, totalSize);
            }

            @Override
            public void onActionResult(UploadMasterInfo info, String result) throws RemoteException {
                call(6, info, result);
            }
        }
    }
}
