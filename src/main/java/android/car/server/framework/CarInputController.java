/*
 * Abstract binder stub for key interception. It logs on construction and leaves both interception
 * methods to subclasses, which decide the returned policy values.
 */
package android.car.server.framework;

import android.car.server.ICarInputController;
import android.util.Log;
import android.view.KeyEvent;

abstract class CarInputController extends ICarInputController.Stub {

    private static final String TAG = "Car-InputController";

    public CarInputController() {
        Log.e(TAG, "Constructor...");
    }

    @Override
    abstract public long interceptKeyBeforeDispatching(KeyEvent event, int policyFlags);

    @Override
    abstract public int interceptKeyBeforeQueueing(KeyEvent event, int policyFlags, boolean isScreenOn);
}
