package android.car.server;

import android.car.server.ICarCallback;

interface ICarService {
    boolean registerCallback(in Bundle info, ICarCallback callback);
    boolean unregisterCallback(ICarCallback callback);
    int request(int type, int what, in Bundle data);
    // a sync request answers in the same bundle
    int requestSync(String what, int arg1, int arg2, String argStr, inout Bundle data, int flags);
    oneway void requestOneway(String what, int arg1, int arg2, String argStr, in Bundle data, int flags);
    IBinder getService(String name, in Bundle extraData);
}
