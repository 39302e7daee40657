/*
 * Defines the Binder contract between the keyboard and a local AI service. It covers speech
 * recognition from an open file descriptor or a file path, text generation with streamed tokens,
 * cancellation, warming and unloading models in numbered slots, and queries for protocol version,
 * a model probe and runtime metrics. On the client side, Proxy packs each call into a Parcel; on
 * the service side, Stub.onTransact unpacks it and calls the subclass. Calls that start work are
 * one-way and report later through the IAsrCallback or ITokenCallback passed with them. Only
 * protocolVersion, probeModel and getRuntimeMetrics block for a reply. _Parcel encodes nullable
 * Parcelables with a leading presence flag.
 */
package com.elsalin.ime.localai;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ILocalAiService extends IInterface {
    String DESCRIPTOR = "com.elsalin.ime.localai.ILocalAiService";

    public static abstract class Stub extends Binder implements ILocalAiService {
        private static class Proxy implements ILocalAiService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void cancel(long requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    // One-way (flag 1): returning from cancel does not mean the service has
                    // processed it yet.
                    this.mRemote.transact(Stub.TRANSACTION_cancel, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void generate(long requestId, GenRequest genRequest, ITokenCallback iTokenCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    // A null genRequest is sent as a single int 0 and arrives as null; otherwise
                    // an int 1 is written, followed by the object's own fields.
                    _Parcel.writeTypedObject(data, genRequest, 0);
                    // writeStrongInterface writes the callback's binder, or null. The service
                    // turns it back into an ITokenCallback with ITokenCallback.Stub.asInterface,
                    // so results reach the client through that object.
                    data.writeStrongInterface(iTokenCallback);
                    this.mRemote.transact(Stub.TRANSACTION_generate, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public RuntimeMetrics getRuntimeMetrics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call: the thread waits until the
                    // service has filled the reply.
                    this.mRemote.transact(Stub.TRANSACTION_getRuntimeMetrics, data, reply, 0);
                    // readException rethrows an exception the service reported in the reply
                    // header. It must come before the result is read, because the header sits in
                    // front of it.
                    reply.readException();
                    // Gives null when the service wrote presence flag 0, that is, a null metrics
                    // object.
                    return _Parcel.readTypedObject(reply, RuntimeMetrics.CREATOR);
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void openAsrSession(long sessionId, ParcelFileDescriptor parcelFileDescriptor, AsrParams asrParams, IAsrCallback iAsrCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(sessionId);
                    // The descriptor is written with flags 0, which does not close the caller's
                    // descriptor. Binder hands the service its own duplicate, so the caller still
                    // holds and must manage its copy.
                    _Parcel.writeTypedObject(data, parcelFileDescriptor, 0);
                    _Parcel.writeTypedObject(data, asrParams, 0);
                    data.writeStrongInterface(iAsrCallback);
                    // One-way, so the call returns before the session exists; results and errors
                    // for sessionId arrive only through iAsrCallback.
                    this.mRemote.transact(Stub.TRANSACTION_openAsrSession, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void prewarmSlot(int slot, String modelPath, String options) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(slot);
                    data.writeString(modelPath);
                    data.writeString(options);
                    // Unlike probeModel, which takes the same arguments, this call is one-way: no
                    // result or service-side exception comes back from it.
                    this.mRemote.transact(Stub.TRANSACTION_prewarmSlot, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public String probeModel(int slot, String modelPath, String options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(slot);
                    data.writeString(modelPath);
                    data.writeString(options);
                    this.mRemote.transact(Stub.TRANSACTION_probeModel, data, reply, 0);
                    reply.readException();
                    // Gives null if the service wrote a null string.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int protocolVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_protocolVersion, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Uses the same field layout as openAsrSession, except that the audio source is a path
             * string rather than a descriptor.
             */
            public void transcribeFile(long requestId, String path, AsrParams asrParams, IAsrCallback iAsrCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(requestId);
                    data.writeString(path);
                    _Parcel.writeTypedObject(data, asrParams, 0);
                    data.writeStrongInterface(iAsrCallback);
                    this.mRemote.transact(Stub.TRANSACTION_transcribeFile, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void unloadAll() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // One-way with no arguments; only the interface token is sent.
                    this.mRemote.transact(Stub.TRANSACTION_unloadAll, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void unloadSlot(int slot) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(slot);
                    this.mRemote.transact(Stub.TRANSACTION_unloadSlot, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Both sides must use the same number for each method. Renumbering one here breaks calls
         * from or to code built with the old numbers.
         */
        static final int TRANSACTION_cancel = 5;
        static final int TRANSACTION_generate = 4;
        static final int TRANSACTION_getRuntimeMetrics = 10;
        static final int TRANSACTION_openAsrSession = 2;
        static final int TRANSACTION_prewarmSlot = 6;
        static final int TRANSACTION_probeModel = 9;
        static final int TRANSACTION_protocolVersion = 1;
        static final int TRANSACTION_transcribeFile = 3;
        static final int TRANSACTION_unloadAll = 8;
        static final int TRANSACTION_unloadSlot = 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILocalAiService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A null binder gives null; a local ILocalAiService is called directly, and any other
            // binder is wrapped in a Proxy.
            return (local == null || !(local instanceof ILocalAiService)) ? new Proxy(binder) : (ILocalAiService) local;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface token is checked only for user codes 1 to 16777215
            // (LAST_CALL_TRANSACTION); system codes such as INTERFACE_TRANSACTION below skip the
            // check.
            if (code >= TRANSACTION_protocolVersion && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION: reply with the descriptor.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            int protocolVersion;
            switch (code) {
                case TRANSACTION_protocolVersion /*1*/:
                    protocolVersion = protocolVersion();
                    // writeNoException goes before the result so that Proxy's readException finds
                    // a clean header and then reads the int.
                    reply.writeNoException();
                    reply.writeInt(protocolVersion);
                    return true;
                case TRANSACTION_openAsrSession /*2*/:
                    // Java evaluates arguments left to right, so the reads happen in Proxy's write
                    // order: id, descriptor, params, callback binder. A null binder gives a null
                    // callback.
                    openAsrSession(data.readLong(), _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR), _Parcel.readTypedObject(data, AsrParams.CREATOR), com.elsalin.ime.localai.IAsrCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_transcribeFile /*3*/:
                    transcribeFile(data.readLong(), data.readString(), _Parcel.readTypedObject(data, AsrParams.CREATOR), com.elsalin.ime.localai.IAsrCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_generate /*4*/:
                    // The GenRequest is read before the callback binder, the same order
                    // Proxy.generate wrote them.
                    generate(data.readLong(), _Parcel.readTypedObject(data, GenRequest.CREATOR), com.elsalin.ime.localai.ITokenCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_cancel /*5*/:
                    // One-way codes return true without writing a reply, since Proxy sent them
                    // with flag 1 and reads none.
                    cancel(data.readLong());
                    return true;
                case TRANSACTION_prewarmSlot /*6*/:
                    prewarmSlot(data.readInt(), data.readString(), data.readString());
                    return true;
                case TRANSACTION_unloadSlot /*7*/:
                    unloadSlot(data.readInt());
                    return true;
                case TRANSACTION_unloadAll /*8*/:
                    unloadAll();
                    return true;
                case TRANSACTION_probeModel /*9*/:
                    // The reply gets the no-exception header and then the string, matching
                    // Proxy.probeModel's reads.
                    String probeModel = probeModel(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(probeModel);
                    return true;
                case TRANSACTION_getRuntimeMetrics /*10*/:
                    RuntimeMetrics runtimeMetrics = getRuntimeMetrics();
                    reply.writeNoException();
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a return
                    // value. A null result is written as presence flag 0 alone.
                    _Parcel.writeTypedObject(reply, runtimeMetrics, 1);
                    return true;
                default:
                    // Unknown codes go to Binder's handling, which returns false for codes it does
                    // not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Inert implementation: void calls do nothing, protocolVersion returns 0, and probeModel and
     * getRuntimeMetrics return null, so code holding a Default must handle those values.
     */
    public static class Default implements ILocalAiService {
        public IBinder asBinder() {
            return null;
        }

        public void cancel(long requestId) throws RemoteException {
        }

        public void generate(long requestId, GenRequest genRequest, ITokenCallback iTokenCallback) throws RemoteException {
        }

        public RuntimeMetrics getRuntimeMetrics() throws RemoteException {
            return null;
        }

        public void openAsrSession(long sessionId, ParcelFileDescriptor parcelFileDescriptor, AsrParams asrParams, IAsrCallback iAsrCallback) throws RemoteException {
        }

        public void prewarmSlot(int slot, String modelPath, String options) throws RemoteException {
        }

        public String probeModel(int slot, String modelPath, String options) throws RemoteException {
            return null;
        }

        public int protocolVersion() throws RemoteException {
            return 0;
        }

        public void transcribeFile(long requestId, String path, AsrParams asrParams, IAsrCallback iAsrCallback) throws RemoteException {
        }

        public void unloadAll() throws RemoteException {
        }

        public void unloadSlot(int slot) throws RemoteException {
        }
    }

    /**
     * Helpers for nullable Parcelables: an int presence flag, then the object's fields only when
     * present. Reader and writer must be used as a pair on both sides.
     */
    public static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // Example: a leading 0 gives null and nothing more is read; a leading 1 lets the
            // creator read the object that follows. Any nonzero flag counts as present.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                // flags pass through to the object: 0 from Proxy arguments, and 1 for the metrics
                // return value.
                value.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * When called from another process, implementations run on a Binder thread; when reached
     * through a local object from asInterface, they run on the caller's thread.
     */
    void cancel(long requestId) throws RemoteException;

    void generate(long requestId, GenRequest genRequest, ITokenCallback iTokenCallback) throws RemoteException;

    RuntimeMetrics getRuntimeMetrics() throws RemoteException;

    void openAsrSession(long sessionId, ParcelFileDescriptor parcelFileDescriptor, AsrParams asrParams, IAsrCallback iAsrCallback) throws RemoteException;

    void prewarmSlot(int slot, String modelPath, String options) throws RemoteException;

    String probeModel(int slot, String modelPath, String options) throws RemoteException;

    /**
     * Blocking; Proxy waits for the service's int reply.
     */
    int protocolVersion() throws RemoteException;

    void transcribeFile(long requestId, String path, AsrParams asrParams, IAsrCallback iAsrCallback) throws RemoteException;

    void unloadAll() throws RemoteException;

    void unloadSlot(int slot) throws RemoteException;
}
