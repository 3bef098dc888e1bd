/*
 * Declares a single Binder call, getToken, and the stub and proxy pair that carries it between
 * processes. A service subclasses Stub and implements getToken. A client passes the IBinder it
 * receives to asInterface, which returns the Stub itself when the binder lives in the same
 * process, or else a Proxy that marshals the call. Both sides write and check the same descriptor
 * string and use transaction code FIRST_CALL_TRANSACTION.
 */
package com.quickgamesdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written form of what aidl generates for: interface GetToken { String getToken(); }
 */
public interface GetToken extends IInterface {

    String getToken() throws RemoteException;

    abstract class Stub extends Binder implements GetToken {
        private static final String DESCRIPTOR = "com.quickgamesdk.aidl.GetToken";
        static final int TRANSACTION_getToken = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GetToken asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object registered by attachInterface in the Stub
            // constructor, so same-process callers skip parceling entirely.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof GetToken) {
                return (GetToken) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getToken) {
                // The Proxy writes the descriptor first; if it does not match, enforceInterface
                // throws before getToken runs.
                data.enforceInterface(DESCRIPTOR);
                String result = getToken();
                // writeNoException must come before the result because the Proxy calls
                // readException before readString; both sides read and write in the same order.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // INTERFACE_TRANSACTION lets the other side ask which descriptor this binder
            // implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements GetToken {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: transact blocks until onTransact on the
                    // other side has filled reply.
                    remote.transact(TRANSACTION_getToken, data, reply, 0);
                    // readException rethrows any exception the remote side wrote into reply in
                    // place of the result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
