package android.car.base;

import android.car.server.ICarCallback;
import android.os.Bundle;

/**
 * The binder a client registers with the car service. Subclasses receive the calls without
 * RemoteException in their signatures.
 */
public abstract class CarCallbackWrapper extends ICarCallback.Stub {
    @Override
    public abstract int onCarCallbackSync(String action, int what, int windowIndex, String reason, Bundle args, int callId);

    @Override
    public abstract void onCarCallbackOneway(String action, int what, int windowIndex, String reason, Bundle args, int callId);
}
