/*
 * Typed helpers that pack each request into an Event's arg1, arg2 and obj and post it through
 * EventHub.sendEvent, so each helper returns before any listener runs. These methods fix the slot
 * layout for each code, and listeners must read the same slots. For example, sendMcuAppModeAble
 * puts the app id in arg1 and 1 or 0 for the flag in arg2.
 */
package android.car.server.eventhub;

import android.car.define.CarKeyDefine;
import android.car.server.callback.CallbackManager;
import android.car.server.power.CarPowerManager;

public class EventSender {

    public static void sendMcuKey(int keyCode) {
        EventHub.sendEvent(EventCode.EVENT_SEND_MCU_KEY, keyCode, 0);
    }

    public static void sendBeep() {
        EventHub.sendEvent(EventCode.EVENT_SEND_MCU_BEEP);
    }

    public static void setPowerFlag(int flag, boolean on, long delay, boolean notify) {
        // The power flag options travel only in obj, and arg1 and arg2 are 0. The shorter
        // overloads default notify to true and delay to 0, so setPowerFlag(f, true) posts
        // SetPowerFlagArg(f, true, 0, true).
        EventHub.sendEvent(EventCode.EVENT_SET_POWER_FLAG, 0, 0,
                new CarPowerManager.SetPowerFlagArg(flag, on, delay, notify));
    }
    public static void setPowerFlag(int flag, boolean on, long delay) {
        setPowerFlag(flag, on, delay, true);
    }
    public static void setPowerFlag(int flag, boolean on) {
        setPowerFlag(flag, on, 0);
    }

    public static void sendCarKey(CarKeyDefine.CarKeyEvent key) {
        EventHub.sendEvent(EventCode.EVENT_SEND_CAR_KEY, 0, 0,key);
    }
    public static void requestWakeUp() {
        // With no delay given, arg1 stays 0, so this posts the same payload as requestWakeUp(0).
        EventHub.sendEvent(EventCode.EVENT_REQUEST_WAKE_UP);
    }
    public static void requestWakeUp(int delay) {
        EventHub.sendEvent(EventCode.EVENT_REQUEST_WAKE_UP, delay, 0);
    }
    /**
     * arg1 carries appId, arg2 carries reason and obj carries the package name; sendExitApp uses
     * the same layout.
     */
    public static void sendEnterApp(int appId, int reason, String pkg) {
        EventHub.sendEvent(EventCode.EVENT_REQUEST_ENTER_APP,
                appId, reason, pkg);
    }
    public static void sendExitApp(int appId, int reason, String pkg) {
        EventHub.sendEvent(EventCode.EVENT_REQUEST_EXIT_APP,
                appId, reason, pkg);
    }
    public static void sendSourceChanged(int top, int focus) {
        // arg1 carries top and arg2 carries focus. sendMcuAppChanged and sendCannotEnterApp use
        // the same layout.
        EventHub.sendEvent(EventCode.EVENT_SOURCE_CHANGED, top, focus);
    }

    public static void sendMcuAppModeAble(int appId, boolean able) {
        EventHub.sendEvent(EventCode.EVENT_MCU_APP_MODE_ABLE, appId, able ? 1 : 0);
    }

    public static void sendMcuAppChanged(int top, int focus) {
        EventHub.sendEvent(EventCode.EVENT_MCU_APP_CHANGED, top, focus);
    }

    public static void sendCannotEnterApp(int top, int focus) {
        EventHub.sendEvent(EventCode.EVENT_CANNOT_ENTER_APP, top, focus);
    }

    public static void sendMcuTouch(int type, int id, int x, int y, int w, int h) {
        // The touch type (MotionEvent action) goes in arg1 and the pointer id in arg2. The point
        // and the touch size go into obj in the order {x, y, w, h}, as CarInputManager reads them.
        EventHub.sendEvent(EventCode.EVENT_MCU_TOUCH, type, id, new int[]{x, y, w, h});
    }

    public static void sendCallbackDied(CallbackManager.CallbackInfo callbackInfo) {
        // The CallbackInfo travels in obj with both ints set to 0. The register and unregister
        // senders below use the same layout.
        EventHub.sendEvent(EventCode.EVENT_ON_CALLBACK_DIED, 0, 0, callbackInfo);
    }

    public static void sendCallbackRegister(CallbackManager.CallbackInfo callbackInfo) {
        EventHub.sendEvent(EventCode.EVENT_ON_CALLBACK_REGISTER, 0, 0, callbackInfo);
    }

    public static void sendCallbackUnregister(CallbackManager.CallbackInfo callbackInfo) {
        EventHub.sendEvent(EventCode.EVENT_ON_CALLBACK_UNREGISTER, 0, 0, callbackInfo);
    }
}
