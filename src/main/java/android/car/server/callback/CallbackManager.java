/*
 * Keeps the set of remote ICarCallback clients and delivers car events to them. register stores
 * one CallbackInfo per client binder in mClientCallbackTable, subscribes it to DataManager and
 * adds it to a RemoteCallbackList with the CallbackInfo as cookie; unregister and client death
 * undo those steps. Most event methods pack their arguments into a Bundle and post the delivery to
 * a private handler thread, where each client is called only if its key filter matches the event
 * key. Broadcast loops are synchronized on this manager, so only one walk of the callback list
 * runs at a time.
 */
package android.car.server.callback;

import android.car.base.CarDataManager;
import android.car.server.ICarCallback;
import android.car.server.ServerBean;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventSender;
import android.car.server.utils.HandlerThreadHelper;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;

public class CallbackManager implements ServerBean {
    private static final String TAG = "Car-CallbackManager";

    /**
     * Static, so it guards every construction in the process: a second constructor call throws
     * instead of creating another manager.
     */
    private static boolean INSTANCE_INIT = false;

    private final DataManager mDataManager;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    /**
     * Owns the remote binder registrations; each entry's cookie is the client's CallbackInfo,
     * which the broadcast loops read back to check filters.
     */
    private final CallbackList mCallbackList = new CallbackList();
    /**
     * Maps a client's binder to its CallbackInfo, so re-registering the same binder updates one
     * entry instead of adding a duplicate; all access is under a lock on this map.
     */
    private final HashMap<IBinder, CallbackInfo> mClientCallbackTable =
            new HashMap<>(20);

    public CallbackManager() {
        Log.e(TAG, "Constructor...");
        // check singleton
        if (INSTANCE_INIT) {
            throw new RuntimeException(TAG + " INSTANCE already init!");
        }
        INSTANCE_INIT = true;

        mDataManager = DataManager.getInstance();

        mHandlerThread = HandlerThreadHelper.makeHandlerThread("CarCallbackManager");
        mHandlerThread.start();
        // The handler is bound to the new thread's looper, so work posted through mHandler runs on
        // that thread and not on the binder thread of the caller.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate...");
    }

    @Override
    public void onDestroy() {
        // Lets messages already queued run before the thread stops; anything posted after this is
        // not handled.
        mHandlerThread.quitSafely();
    }

    /**
     * Reached through CallbackList when a client's process dies; the cookie is the CallbackInfo
     * given at registration, so the normal unregister path clears the table, the data observer and
     * the list entry before the death event is sent.
     */
    private void onCallbackDied(ICarCallback callback, Object cookie) {
        CallbackInfo info = (CallbackInfo) cookie;
        Log.d(TAG, "onCallbackDied-------- info=" + info);
        unregister(callback);

        EventSender.sendCallbackDied(info);
    }

    public boolean register(Bundle info, ICarCallback callback) {
        int pid = Binder.getCallingPid();
        // The name is read before the null check so it is also available for the data observer
        // subscription further down; a null Bundle gives a null name.
        String name = (info != null) ? info.getString("name") : null;

        if (callback == null) {
            Log.e(TAG, "Client unregister callback=null, callingPid=" + pid);
            return false;
        }

        Log.v(TAG, "Client register:" + pid + "- info=" + info + ", callback=" + callback
                + ", binder=" + callback.asBinder());

        CallbackInfo ci;
        synchronized (mClientCallbackTable) {
            IBinder binder = callback.asBinder();
            // A second register from the same binder reuses the existing CallbackInfo and
            // refreshes its callback and cached Bundle fields, so the table keeps one entry per
            // binder while the pid stays the first caller's.
            if (mClientCallbackTable.containsKey(binder)) {
                Log.w(TAG, "register more than once, replace it, pid = " + binder);
                // override old data
                ci = mClientCallbackTable.get(binder);
                ci.set(callback, info);
            } else {
                ci = new CallbackInfo(pid, callback, info);
                mClientCallbackTable.put(binder, ci);
            }
        }

        EventSender.sendCallbackRegister(ci);

        // now, this callback will receive the valued key it registered
        mDataManager.addDataObserver(name, ci, ci.filter);

        // Returns the RemoteCallbackList result; the table entry, event and observer are already
        // in place even if this returns false.
        return mCallbackList.register(callback, ci);
    }

    public boolean unregister(ICarCallback callback) {
        if (callback == null) {
            Log.e(TAG, "Client unregister callback=null");
            return false;
        }

        Log.v(TAG, "Client unregister: callback=" + callback +
                ", binder=" + callback.asBinder());

        CallbackInfo ci;
        synchronized (mClientCallbackTable) {
            IBinder binder = callback.asBinder();
            ci = mClientCallbackTable.get(binder);

            if (ci == null) {
                Log.w(TAG, "unregister a callback that is not registered!");
                // Still removes any registration the RemoteCallbackList holds, so the list is
                // cleaned up even when the table has no entry.
                return mCallbackList.unregister(callback);
            }

            // Removes the table entry only when the stored callback is the same binder; otherwise
            // the entry is kept, but the event, observer removal and list removal below still run.
            if (ci.cbk != null && ci.cbk.asBinder() == binder) {     // right one
                mClientCallbackTable.remove(binder);
            } else {
                Log.w(TAG, "unregister this callback no equals last!");
            }
        }

        EventSender.sendCallbackUnregister(ci);
        mDataManager.removeDataObserver(ci);

        return mCallbackList.unregister(callback);
    }

    /**
     * Returns at once; the delivery runs later on the handler thread, in posting order relative to
     * other posted events.
     */
    public void callbackOneway(final String key, final Bundle bundle) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doCallbackV2ByFilter(key, bundle);
            }
        });
    }

    /**
     * Synchronized because RemoteCallbackList allows only one broadcast at a time; this method is
     * reached both from the handler thread and directly from callbackBroadcast on the caller's
     * thread. A client gets the event only when checkKeyMatch with its filter returns nonzero.
     */
    private synchronized void doCallbackV2ByFilter(String keyName, Bundle info) {
        if (keyName == null) {
            return;
        }

        int callbackCount = mCallbackList.beginBroadcast();
        for (int i = 0; i < callbackCount; i++) {
            try {
                CallbackInfo cbkInfo = (CallbackInfo) mCallbackList.getBroadcastCookie(i);
                boolean match = DataManager.checkKeyMatch(keyName, cbkInfo.filter) != 0;
                if (match) {
                    mCallbackList.getBroadcastItem(i).onCarCallbackOneway(keyName, 0, 0,
                            null, info, 0);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Callback Exception:", e);
                // A RemoteException skips only this client; the rest still get this event.
                continue;
            }
        }
        // need to finish broadcast at anytime
        mCallbackList.finishBroadcast();
    }

    /**
     * Filters on the given key, not on anything in the Bundle, and catches RemoteException itself,
     * so a dead client does not stop a broadcast loop that calls this.
     */
    private void doCallbackV2OneWithFilterCheck(CallbackInfo callbackInfo, String key, Bundle b)
    {
        boolean match = DataManager.checkKeyMatch(key, callbackInfo.filter) != 0;
        if (match) {
            try {
                callbackInfo.cbk.onCarCallbackOneway(key, 0, 0, null, b, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void doCallbackV2One(ICarCallback cbk, String key, Bundle b)
            throws RemoteException {
        cbk.onCarCallbackOneway(key, 0, 0, null, b, 0);
    }

    /**
     * Lets each event method pass its own per-client delivery into the shared broadcast loop.
     */
    private interface CallbackFunc {
        void callback(CallbackInfo callbackInfo);
    }
    private void callbackForEach(final CallbackFunc callbackFunc) {
        // Only queues the loop; the caller's Bundle is read later on the handler thread.
        mHandler.post(() -> doCallbackForEach(callbackFunc));
    }

    /**
     * Same locking and begin/finish pairing as doCallbackV2ByFilter. RemoteException is already
     * handled inside the CallbackFunc used by the event methods, so this catch sees other
     * exceptions, and on one it stops the loop, so later clients miss that event.
     */
    private synchronized void doCallbackForEach(CallbackFunc callbackFunc) {
        if (callbackFunc == null) return;

        int callbackCount = mCallbackList.beginBroadcast();
        for (int i = 0; i < callbackCount; i++) {
            try {
                CallbackInfo cbkInfo = (CallbackInfo) mCallbackList.getBroadcastCookie(i);
                callbackFunc.callback(cbkInfo);
            } catch (Exception e) {
                Log.e(TAG, "Callback Exception:", e);
                break;
            }
        }
        // need to finish broadcast at anytime
        mCallbackList.finishBroadcast();
    }

    // ==========================================

    /**
     * mcu sent data
     * @param cmd cmd
     * @param arg arg
     * @param b bundle
     */
    public void callbackMcuRequest(String cmd, int arg, Bundle b) {
        // The Bundle is built on the caller's thread and shared by every client's delivery.
        // Example: cmd "x", arg 3 gives key "x" and arg_int 3, while clients are matched on the
        // fixed key callback.main.on_mcu_request.
        final Bundle bundle = new Bundle();

        bundle.putString("key", cmd);
        bundle.putInt("arg_int", arg);
        bundle.putBundle("bundle", b);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_mcu_request", bundle));
    }

    /**
     * client sent data
     * @param cmd cmd
     * @param arg arg
     * @param b bundle
     */
    public void callbackClientRequest(String cmd, int arg, Bundle b) {
        final Bundle bundle = new Bundle();

        bundle.putString("key", cmd);
        bundle.putInt("arg_int", arg);
        bundle.putBundle("bundle", b);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_client_request", bundle));
    }

    public void callbackCarKey(int carKey, int action) {
        final Bundle bundle = new Bundle();

        bundle.putInt("arg_int", carKey);
        bundle.putInt("arg_int1", action);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_car_key", bundle));
    }

    /**
     * Unlike callbackOneway this runs the broadcast on the caller's thread and blocks on the lock
     * until any broadcast on the handler thread finishes.
     */
    public void callbackBroadcast(final String cmd, final Bundle info) {
        doCallbackV2ByFilter(cmd, info);
    }

    /**
     * Delivers to one client directly on the caller's thread, without the RemoteCallbackList and
     * its lock, and still only when the client's filter matches cmd.
     */
    public void callbackTarget(CallbackInfo ci, String cmd, Bundle info) {
        if (ci == null) {
            return;
        }
        boolean match = DataManager.checkKeyMatch(cmd, ci.filter) != 0;
        if (match) {
            try {
                doCallbackV2One(ci.cbk, cmd, info);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void callbackEnterApp(int sourceTo) {
        final Bundle bundle = new Bundle();

        bundle.putInt("arg_int", sourceTo);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_enter_app", bundle));
    }

    public void callbackExitApp(int sourceFrom) {
        final Bundle bundle = new Bundle();

        bundle.putInt("arg_int", sourceFrom);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_exit_app", bundle));
    }

    public void callbackMcuKey(int mcuKey) {
        final Bundle bundle = new Bundle();

        bundle.putInt("arg_int", mcuKey);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_mcu_key", bundle));
    }

    public void callbackSystemState(int stateOld, int stateNew) {
        final Bundle bundle = new Bundle();

        bundle.putInt("arg_int", stateOld);
        bundle.putInt("arg_int1", stateNew);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_system_state_changed", bundle));
    }

    /**
     * The target app id goes under app_to and the previous one under app_from; note the parameter
     * order is to, then from.
     */
    public void callbackSourceChange(int to, int from) {
        final Bundle bundle = new Bundle();

        bundle.putInt("app_to", to);
        bundle.putInt("app_from", from);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.main.on_source_changed", bundle));
    }

    public void callbackCanbusData(byte[] arg) {
        final Bundle bundle = new Bundle();

        bundle.putByteArray("arg_byte_array", arg);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.pt.canbus_cmd", bundle));
    }

    public void callbackCanbusUpdateData(byte[] arg) {
        final Bundle bundle = new Bundle();

        bundle.putByteArray("arg_byte_array", arg);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.pt.canbus_update_cmd", bundle));
    }

    public void callbackMcuUpdateData(byte[] arg) {
        final Bundle bundle = new Bundle();

        bundle.putByteArray("arg_byte_array", arg);

        callbackForEach(callbackInfo ->
                doCallbackV2OneWithFilterCheck(callbackInfo,
                        "callback.pt.update_cmd", bundle));
    }



    /**
     * RemoteCallbackList calls onCallbackDied when a registered binder's process dies; this
     * forwards it to the manager together with the stored cookie.
     */
    private class CallbackList extends RemoteCallbackList<ICarCallback> {
        @Override
        public void onCallbackDied(ICarCallback callback, Object cookie) {
            CallbackManager.this.onCallbackDied(callback, cookie);
        }
    }

    /**
     * One entry per client binder; it holds the callback and the values cached from its
     * registration Bundle, and serves as the DataManager observer that forwards data changes to
     * that client.
     */
    public static class CallbackInfo implements DataManager.IDataObserver {
        final int pid;
        ICarCallback cbk;
        Bundle info;
        String name;
        String packageName;
        String[] filter;
        int cbkType;
        int protocolVersion;

        public CallbackInfo(int pid, ICarCallback cbk, Bundle info) {
            this.pid = pid;
            set(cbk, info);
        }

        /**
         * Copies the Bundle fields into plain fields under a lock on this object; a null Bundle
         * resets all of them, so type, filter, name, package and version become 0 or null.
         */
        public void set(ICarCallback cbk, Bundle info) {
            synchronized (this) {
                this.cbk = cbk;
                this.info = info;
                // cache the values
                if (info == null) {
                    cbkType = 0;
                    filter = null;
                    name = null;
                    packageName = null;
                    protocolVersion = 0;
                } else {
                    cbkType = info.getInt("cbk_set");
                    filter = info.getStringArray("key_filter");
                    name = info.getString("name");
                    packageName = info.getString("package_name");
                    // A missing version entry reads as 0.
                    protocolVersion = info.getInt("version", 0);
                }
            }
        }

        /**
         * cbkType is a bit set; for example cbkType 5 with type 4 gives 5 & 4 = 4, so true, while
         * type 2 gives 0, so false.
         */
        public boolean hasType(int type) {
            return (type & cbkType) != 0;
        }

        @Override
        public void onDataChange(String key, Object value, String reason, int flags) {
            // Does nothing if there is no callback or no key.
            if (cbk == null || key == null) {
                return;
            }

            final Bundle b = new Bundle();
            b.putString("key", key);
            b.putString("_data_reason", reason);

            // The value is stored under "value" with a type chosen by DataManager from the object,
            // and the change goes out as callback.dm.data_changed directly to this client, without
            // the filter check used by the broadcast methods.
            CarDataManager.DataType type = DataManager.getObjectType(value);
            DataManager.setValueToBundle(b, type, "value", value);

            try {
                doCallbackV2One(cbk, "callback.dm.data_changed", b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void setFilter(String[] filter) {
            this.filter = filter;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean supportV3() {
            // True for protocol version 2 or higher, and false when the version was missing, since
            // it then reads as 0.
            return protocolVersion >= 2;
        }

        @Override
        public String toString() {
            return "CallbackInfo{" +
                    "pid=" + pid +
                    ", name=" + name +
                    ", packageName=" + packageName +
                    ", cbk=" + cbk +
                    ", cbkType=" + cbkType +
                    ", filter=" + Arrays.toString(filter) +
                    '\'' + '}';
        }
    }
}
