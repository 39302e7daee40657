/*
 * Defines the callback the local AI service uses to stream generated text back to the keyboard:
 * batches of tokens, a completion with text and timing figures, or an error, each tagged with the
 * request id passed to generate. Stub.asInterface gives the receiver a direct object in-process,
 * or a Proxy around a remote binder. Proxy writes each call's fields into a Parcel, and
 * Stub.onTransact reads them back in the same order and calls the subclass. Every call is one-way,
 * so a slow client does not hold up the sender.
 */
package com.elsalin.ime.localai;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITokenCallback extends IInterface {
    String DESCRIPTOR = "com.elsalin.ime.localai.ITokenCallback";

    public static abstract class Stub extends Binder implements ITokenCallback {
        private static class Proxy implements ITokenCallback {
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

            public void onCompleted(long requestId, String text, long firstTokenMs, long totalMs, long timestampMs, int tokenCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    data.writeString(text);
                    data.writeLong(firstTokenMs);
                    data.writeLong(totalMs);
                    data.writeLong(timestampMs);
                    data.writeInt(tokenCount);
                    // Transaction 2, one-way (flag 1). The fields go in the order onTransact code
                    // 2 reads them: id, text, firstTokenMs, totalMs, timestampMs, then the count.
                    // The three longs are told apart only by position, so reordering them here
                    // would silently mislabel the timings.
                    this.mRemote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void onError(long requestId, int errorCode, String message, long timestampMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    data.writeInt(errorCode);
                    data.writeString(message);
                    data.writeLong(timestampMs);
                    this.mRemote.transact(3, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            public void onTokenBatch(long requestId, String tokens, int tokenCount, long timestampMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    data.writeString(tokens);
                    data.writeInt(tokenCount);
                    data.writeLong(timestampMs);
                    // The flags argument is TRANSACTION_onTokenBatch, whose value 1 equals
                    // IBinder.FLAG_ONEWAY, so this call is one-way like the other two.
                    this.mRemote.transact(TRANSACTION_onTokenBatch, data, null, TRANSACTION_onTokenBatch);
                } finally {
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onCompleted = 2;
        static final int TRANSACTION_onError = 3;
        static final int TRANSACTION_onTokenBatch = 1;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so an
            // in-process asInterface skips parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ITokenCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A null binder gives null; a local ITokenCallback is returned as is, and any other
            // binder is wrapped in a new Proxy.
            return (local == null || !(local instanceof ITokenCallback)) ? new Proxy(binder) : (ITokenCallback) local;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // User codes 1 to 16777215 start with the interface token; enforceInterface throws
            // SecurityException if the token names another interface.
            if (code >= TRANSACTION_onTokenBatch && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_onTokenBatch) {
                // Reads follow Proxy.onTokenBatch: id, tokens, count, timestamp.
                onTokenBatch(data.readLong(), data.readString(), data.readInt(), data.readLong());
                return true;
            } else if (code == TRANSACTION_onCompleted) {
                // Reads follow Proxy.onCompleted; Java evaluates arguments left to right, so the
                // three longs land in firstTokenMs, totalMs and timestampMs in that order.
                onCompleted(data.readLong(), data.readString(), data.readLong(), data.readLong(), data.readLong(), data.readInt());
                return true;
            } else if (code != TRANSACTION_onError) {
                // Codes other than 1, 2 and 3 go to Binder's handling, which returns false for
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
     * cannot be sent to another process.
     */
    public static class Default implements ITokenCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onCompleted(long requestId, String text, long firstTokenMs, long totalMs, long timestampMs, int tokenCount) throws RemoteException {
        }

        public void onError(long requestId, int errorCode, String message, long timestampMs) throws RemoteException {
        }

        public void onTokenBatch(long requestId, String tokens, int tokenCount, long timestampMs) throws RemoteException {
        }
    }

    void onCompleted(long requestId, String text, long firstTokenMs, long totalMs, long timestampMs, int tokenCount) throws RemoteException;

    void onError(long requestId, int errorCode, String message, long timestampMs) throws RemoteException;

    /**
     * A call from another process runs on a Binder thread of the receiving process, so an
     * implementation that touches UI must hand the work over to that thread itself.
     */
    void onTokenBatch(long requestId, String tokens, int tokenCount, long timestampMs) throws RemoteException;
}
