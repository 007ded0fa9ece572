package android.car.base;

import android.car.server.ICarCallback;

/**
 * The binder a client registers with the car service.
 */
public abstract class CarCallbackWrapper extends ICarCallback.Stub {
}
