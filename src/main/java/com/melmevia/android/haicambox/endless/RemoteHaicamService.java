/*
 * Defines a binder interface with three calls, start, stop and getFrame, and the two halves that
 * carry them across processes. Stub is the receiving side: an implementation extends it, and
 * onTransact unpacks each incoming Parcel by transaction code and calls the matching method. Proxy
 * is the calling side: each method writes the interface token and its arguments, sends them with
 * transact, then reads back any exception and the result. asInterface chooses between the two, so
 * callers use the same type whether the service runs in their process or another.
 */
package com.melmevia.android.haicambox.endless;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteHaicamService extends IInterface {
    void start() throws RemoteException;

    void stop() throws RemoteException;

    byte[] getFrame(int cameraId) throws RemoteException;

    abstract class Stub extends Binder implements RemoteHaicamService {
        /**
         * Proxy writes this token and enforceInterface checks it, so both sides must use the same
         * string or every call fails the check.
         */
        private static final String DESCRIPTOR = "com.melmevia.android.haicambox.endless.IHaicamService";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: start is that value, stop is one more and
         * getFrame two more; Stub and Proxy must agree on them.
         */
        private static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_getFrame = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
            // object itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteHaicamService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, so it is used directly
            // with no Parcel copying; otherwise calls go through a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RemoteHaicamService))) {
                return ((RemoteHaicamService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    // The no-exception marker must come before any result, because Proxy calls
                    // readException first and only then reads the array.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getFrame: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _result = this.getFrame(_arg0);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
            }
            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteHaicamService {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void start() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    // Rethrows on the calling side any exception the remote side wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    // Parcels come from a shared pool, so both are recycled even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getFrame(int cameraId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cameraId);
                    remote.transact(Stub.TRANSACTION_getFrame, _data, _reply, 0);
                    _reply.readException();
                    // Yields null when the remote getFrame returned null.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
