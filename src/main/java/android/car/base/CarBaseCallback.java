/*
 * Base class for receivers of car service callbacks. Subclasses override only the hooks they need,
 * and dispatchCallback maps each action string to a hook by unpacking its Bundle arguments. Calls
 * arrive through mWrapper, which holds this object only weakly, so a reference to the wrapper does
 * not keep the callback reachable. Once the callback is collected, its calls are dropped and
 * synchronous ones return 0.
 */
package android.car.base;

import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class CarBaseCallback {
    /**
     * Returns 0 for a null action and for every action with its own case; only unmatched actions
     * pass back the result of onCallback. Argument keys differ by action: for car keys, the key
     * action comes from arg_int1 and the key code from arg_int.
     */
    protected int dispatchCallback(String action, Bundle args) {
        if (action == null) {
            return 0;
        } else {
            switch(action) {
                case "callback.dm.data_changed":
                    this.onDataChange(args.getString("key"), args.get("value"));
                    return 0;
                case "callback.main.on_enter_app":
                    this.onEnterApp(args.getInt("arg_int"));
                    break;
                case "callback.main.on_exit_app":
                    this.onExitApp(args.getInt("arg_int"));
                    break;
                case "callback.main.on_system_state_changed":
                    this.onSystemStateChange(args.getInt("arg_int"), args.getInt("arg_int1"));
                    break;
                case "callback.main.on_car_key":
                    this.onCarKey(args.getInt("arg_int1"), args.getInt("arg_int"));
                    return 0;
                case "callback.main.on_mcu_key":
                    this.onMcuKey(args.getInt("arg_int"));
                    break;
                case "callback.main.on_client_request":
                    this.onClientRequest(args.getString("key"), args.getInt("arg_int"), args.getBundle("bundle"));
                    break;
                case "callback.main.on_mcu_request":
                    this.onMcuRequest(args.getString("key"), args.getInt("arg_int"), args.getBundle("bundle"));
                    break;
                case "callback.main.on_source_changed":
                    this.onSourceChange(args.getInt("app_to"), args.getInt("app_from"), args.getString("reason"));
                    break;
                default:
                    // Reached by every action not listed above, including all pt callbacks and
                    // callback.main.intercept_touch_event.
                    return this.onCallback(action, args);
            }

            return 0;
        }
    }

    /**
     * Default result 0 for actions that no subclass handles.
     */
    public int onCallback(String action, Bundle args) {
        return 0;
    }

    public void onDataChange(String key, Object value) {
    }

    @Deprecated
    protected void onEnterApp(int appType) {
    }

    @Deprecated
    protected void onExitApp(int appType) {
    }

    protected void onSourceChange(int appTypeTo, int appTypeFrom, String launchedFrom) {
    }

    protected void onCarKey(int action, int key) {
    }

    @Deprecated
    protected void onMcuKey(int key) {
    }

    @Deprecated
    protected void onClientRequest(String reason, int keyFlag, Bundle data) {
    }

    protected void onMcuRequest(String reason, int keyFlag, Bundle data) {
    }

    protected void onSystemStateChange(int type, int state) {
    }

    /**
     * Final and created during construction, so each callback instance has exactly one wrapper.
     */
    final WeakCarCallbackWrapper mWrapper = new WeakCarCallbackWrapper(this);

    static class WeakCarCallbackWrapper extends CarCallbackWrapper {
        private final WeakReference<CarBaseCallback> mTarget;

        WeakCarCallbackWrapper(CarBaseCallback target) {
            this.mTarget = new WeakReference(target);
        }

        @Override
        public int onCarCallbackSync(String action, int what, int windowIndex, String reason, Bundle args, int callId) {
            CarBaseCallback target = (CarBaseCallback)this.mTarget.get();
            // Only the action and args are forwarded; what, windowIndex, reason and callId are
            // ignored.
            return target != null ? target.dispatchCallback(action, args) : 0;
        }

        @Override
        public void onCarCallbackOneway(String action, int what, int windowIndex, String reason, Bundle args, int callId) {
            CarBaseCallback target = (CarBaseCallback)this.mTarget.get();
            if (target != null) {
                // One-way calls discard the dispatch result.
                target.dispatchCallback(action, args);
            }

        }
    }
}
