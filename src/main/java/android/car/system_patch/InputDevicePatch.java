package android.car.system_patch;

import android.view.InputDevice;

/**
 * Calls into the hidden InputDevice API.
 */
public class InputDevicePatch {

    /**
     * True for a device attached from outside (USB, Bluetooth), false for built-in ones. Events
     * with no device (injected or from a removed device) give a null device, which counts as
     * not external.
     */
    public static boolean isExternal(InputDevice device) {
        return device != null && device.isExternal();
    }
}
