package android.car.system_patch;

import android.hardware.input.InputManager;
import android.view.InputEvent;

/**
 * Calls into the hidden InputManager API.
 */
public class InputManagerPatch {

    /**
     * Injects the event into the input pipeline. mode is one of InputManager's
     * INJECT_INPUT_EVENT_MODE_* values (0 async, 1 wait for result, 2 wait for finish). Needs the
     * INJECT_EVENTS permission.
     */
    public static boolean injectInputEvent(InputEvent event, int mode) {
        return InputManager.getInstance().injectInputEvent(event, mode);
    }
}
