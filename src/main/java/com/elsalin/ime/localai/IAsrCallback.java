/*
 * Defines the callback the local AI service uses to send speech-recognition results back to its
 * client over Binder: partial text, a final transcript, or an error, each tagged with a request
 * id. A holder of an IBinder gets a typed object from Stub.asInterface, which returns the
 * in-process implementation directly or wraps the binder in Proxy. Proxy writes each call's fields
 * into a Parcel, and Stub.onTransact on the receiving side reads them back in the same order and
 * calls the subclass. All three calls are one-way, so the sender never waits for the client.
 */
package com.elsalin.ime.localai;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAsrCallback extends IInterface {
    String DESCRIPTOR = "com.elsalin.ime.localai.IAsrCallback";

    public static abstract class Stub extends Binder implements IAsrCallback {
        private static class Proxy implements IAsrCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onError(long requestId, int errorCode, String message, long timestampMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    data.writeInt(errorCode);
                    data.writeString(message);
                    data.writeLong(timestampMs);
                    // Transaction 3 is onError; flag 1 is IBinder.FLAG_ONEWAY, so transact returns
                    // at once with no reply parcel, and no result or exception from the client
                    // comes back.
                    this.mRemote.transact(3, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            public void onFinal(long requestId, String text, long durationMs, long timestampMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    // writeString accepts null, and the receiving readString gives back null for
                    // it.
                    data.writeString(text);
                    data.writeLong(durationMs);
                    data.writeLong(timestampMs);
                    this.mRemote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void onPartial(long requestId, String text, String stableText, long timestampMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    data.writeString(text);
                    // The write order must match the reads in onTransact code 1: id, text,
                    // stableText, timestamp. Both strings share a type, so swapping them here
                    // would silently swap them on the other side.
                    data.writeString(stableText);
                    data.writeLong(timestampMs);
                    this.mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onError = 3;
        static final int TRANSACTION_onFinal = 2;
        static final int TRANSACTION_onPartial = 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface in the same process returns this object without parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAsrCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A null binder gives null. A local object of this type is returned as is and called
            // on the caller's thread; any other binder, such as one from another process, is
            // wrapped in a new Proxy.
            return (local == null || !(local instanceof IAsrCallback)) ? new Proxy(binder) : (IAsrCallback) local;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 (FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION) start with the
            // interface token; enforceInterface reads it and throws SecurityException if it names
            // another interface.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is IBinder.INTERFACE_TRANSACTION; it is answered with the descriptor so a
            // caller can check which interface this binder serves.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == 1) {
                onPartial(data.readLong(), data.readString(), data.readString(), data.readLong());
                return true;
            } else if (code == 2) {
                onFinal(data.readLong(), data.readString(), data.readLong(), data.readLong());
                return true;
            } else if (code != 3) {
                // Codes other than 1, 2 and 3 go to Binder's own handling, which returns false for
                // codes it does not know.
                return super.onTransact(code, data, reply, flags);
            } else {
                onError(data.readLong(), data.readInt(), data.readString(), data.readLong());
                return true;
            }
        }
    }

    /**
     * No-op implementation: each callback ignores its arguments and asBinder returns null, so it
     * cannot be handed to another process.
     */
    public static class Default implements IAsrCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onError(long requestId, int errorCode, String message, long timestampMs) throws RemoteException {
        }

        public void onFinal(long requestId, String text, long durationMs, long timestampMs) throws RemoteException {
        }

        public void onPartial(long requestId, String text, String stableText, long timestampMs) throws RemoteException {
        }
    }

    void onError(long requestId, int errorCode, String message, long timestampMs) throws RemoteException;

    void onFinal(long requestId, String text, long durationMs, long timestampMs) throws RemoteException;

    void onPartial(long requestId, String text, String stableText, long timestampMs) throws RemoteException;
}
