/*
 * Key callbacks for the stages before queueing and before dispatching; the default methods return
 * 0, which leaves each key to the system.
 */
package android.car.server.framework;

import android.view.KeyEvent;

public interface KeyInputListener {
    int DISPATCHING_RET_SKIP = -1;
    int DISPATCHING_PASS_TO_SYSTEM = 0;

    int INTERCEPT_NONE = 0;
    int INTERCEPT_SKIP = 1;
    int INTERCEPT_PASS_TO_ME = 2;

    default int onInterceptKeyBeforeQueueing(KeyEvent event, int policy) {
        return INTERCEPT_NONE;
    }

    default long onInterceptKeyBeforeDispatching(KeyEvent event, int dispatchingFlag) {
        return DISPATCHING_PASS_TO_SYSTEM;
    }
}
