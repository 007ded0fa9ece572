/*
 * Binder interface through which a video-input service tells a listener that video opened, closed
 * or changed format. A listener extends Stub, whose onTransact unpacks incoming calls by code and
 * dispatches them to the listener's methods. A caller wraps the listener's IBinder with
 * asInterface, getting the object itself when it is in the same process, or otherwise a Proxy that
 * marshals each call into a Parcel. Proxy falls back to a process-wide default implementation when
 * a transaction is not handled, and Default offers empty methods.
 */
package android.car.server.video_in;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVideoInCallback extends IInterface {
    void onCloseVideo() throws RemoteException;

    void onOpenVideo() throws RemoteException;

    void onVideoFormat(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements IVideoInCallback {
        /**
         * Proxy writes this descriptor as the interface token, and onTransact checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "android.car.server.video_in.IVideoInCallback";
        static final int TRANSACTION_onCloseVideo = 2;
        static final int TRANSACTION_onOpenVideo = 1;
        static final int TRANSACTION_onVideoFormat = 3;

        private static class Proxy implements IVideoInCallback {
            /**
             * Shared by all proxies and set once through Stub.setDefaultImpl.
             */
            public static IVideoInCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // android.car.server.video_in.IVideoInCallback
            public void onOpenVideo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes the call synchronous. When transact returns true, or when no
                    // default exists, readException rethrows any exception the remote side
                    // reported. Only a false return with a default set routes the call to the
                    // default locally.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onOpenVideo();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.car.server.video_in.IVideoInCallback
            public void onCloseVideo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onCloseVideo();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // android.car.server.video_in.IVideoInCallback
            public void onVideoFormat(String format) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The format string is the only payload and is read back with readString in
                    // onTransact.
                    _data.writeString(format);
                    if (this.mRemote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onVideoFormat(format);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder whose local interface is this type is returned as
         * is; otherwise a Proxy wraps it for cross-process calls.
         */
        public static IVideoInCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IVideoInCallback)) {
                return new Proxy(obj);
            }
            return (IVideoInCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 3 match the Proxy's transact codes for open, close and format. Each
            // checks the token, runs the method and writes a no-exception header that the Proxy's
            // readException consumes.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        // This code is answered with the descriptor alone, without checking a
                        // token; any other unknown code goes to Binder's own handling.
                        if (code == 1598968902) {
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        return super.onTransact(code, data, reply, flags);
                    }
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    onVideoFormat(_arg0);
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                onCloseVideo();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            onOpenVideo();
            reply.writeNoException();
            return true;
        }

        public static boolean setDefaultImpl(IVideoInCallback impl) {
            IVideoInCallback iVideoInCallback = Proxy.sDefaultImpl;
            // Only the first non-null implementation is stored; later calls, or a null argument,
            // return false and change nothing.
            if (iVideoInCallback == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IVideoInCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements IVideoInCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            // Returns null because a Default is not backed by a Binder, and its callbacks do
            // nothing.
            return null;
        }

        @Override // android.car.server.video_in.IVideoInCallback
        public void onCloseVideo() throws RemoteException {
        }

        @Override // android.car.server.video_in.IVideoInCallback
        public void onOpenVideo() throws RemoteException {
        }

        @Override // android.car.server.video_in.IVideoInCallback
        public void onVideoFormat(String format) throws RemoteException {
        }
    }
}
