/*
 * Defines a Binder interface with a single call, updateUI, which carries a display id and an
 * optional RemoteViews across processes. A caller wraps an IBinder with Stub.asInterface. A Stub
 * in the same process is returned directly; otherwise a Proxy writes the arguments into a Parcel
 * and transacts code 1. On the receiving side, Stub.onTransact checks the interface token, reads
 * the arguments back in the same order and calls the implementer's updateUI. A process-wide
 * default implementation can be installed once, and the Proxy uses it when the remote side does
 * not handle the transaction.
 */
package android.car.server.remote_ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;

public interface IRemoteUI extends IInterface {
    void updateUI(int displayId, RemoteViews remoteViews) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteUI {
        private static final String DESCRIPTOR = "android.car.server.remote_ui.IRemoteUI";
        static final int TRANSACTION_updateUI = 1;

        private static class Proxy implements IRemoteUI {
            /**
             * Shared by every Proxy instance and set only through Stub.setDefaultImpl.
             */
            public static IRemoteUI sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void updateUI(int displayId, RemoteViews remoteViews) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(displayId);
                    // A leading int flag marks whether the views are present: 1 followed by the
                    // parceled views, or 0 for null. onTransact reads the flag first, so both
                    // sides must keep this order.
                    if (remoteViews != null) {
                        data.writeInt(1);
                        remoteViews.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // If transact returns false, the remote did not handle code 1; only then, and
                    // only if a default is installed, is the call forwarded locally. In every
                    // other case readException rethrows any exception the remote wrote into the
                    // reply.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().updateUI(displayId, remoteViews);
                    }
                } finally {
                    // Both parcels are recycled in finally so they return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IRemoteUI getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IRemoteUI iRemoteUI) {
            // The first non-null value wins: the method returns false when a default is already
            // set or the argument is null, so an installed default can never be replaced.
            if (Proxy.sDefaultImpl != null || iRemoteUI == null) {
                return false;
            }
            Proxy.sDefaultImpl = iRemoteUI;
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
            // returns it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteUI asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IRemoteUI)) {
                return new Proxy(iBinder);
            }
            return (IRemoteUI) localInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is TRANSACTION_updateUI. INTERFACE_TRANSACTION is answered with the
            // descriptor, and any other code falls through to Binder's own handling.
            if (code != 1) {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Reads in the order the Proxy wrote: the display id, then the presence flag, then the
            // views if the flag is non-zero.
            updateUI(data.readInt(), data.readInt() != 0 ? RemoteViews.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }
    }

    class Default implements IRemoteUI {
        @Override
        public IBinder asBinder() {
            // Has no backing binder, and updateUI does nothing.
            return null;
        }

        @Override
        public void updateUI(int displayId, RemoteViews remoteViews) throws RemoteException {
        }
    }
}
