/*
 * Singleton server component that listens for kernel uevents and turns them into EventHub events
 * or state updates. onCreate registers four observers, each with its own match string, and
 * onDestroy unregisters them. Headlight, touch-count and halt uevents are forwarded directly. The
 * generic car uevent is dispatched by key to one of three handlers: a system-property handler, an
 * audio-track handler that keeps the last audio state so only changes are broadcast, or
 * DataManager for native config changes. onMediaServerDied clears that kept audio state.
 */
package android.car.server.uevent;

import android.car.server.ServerBean;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.utils.NumberUtils;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class UeventManager implements ServerBean {
    private static final String MATCH_CAR_HEADLIGHT_STATE = "CAR_HEADLIGHT_STATE";
    private static final String MATCH_CAR_HALT_SYSTEM = "CAR_HALT_SYSTEM";

    private static final String MATCH_CAR_UEVENT = "SUBSYSTEM=car_uevent";
    private static final String CAR_PROP_CHANGED = "CAR_PROP_CHANGED";
    private static final String CAR_AUDIO_TRACK_CHANGED = "CAR_AUDIO_TRACK_CHANGED";
    private static final String CAR_CFG_NATIVE_CHANGED = "CAR_CFG_NATIVE_CHANGED";
    private static final String CAR_MT_TOUCH_COUNT = "CAR_MT_TOUCH_COUNT";

    private static final String TAG = UeventManager.class.getSimpleName();

    private static UeventManager sInstance;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static UeventManager getInstance() {
        if (sInstance == null) {
            sInstance = new UeventManager();
        }
        return sInstance;
    }

    private UeventManager() {
    }

    @Override
    public void onCreate() {
        // Each observer only receives uevents matched by its own string, so each string must stay
        // paired with the observer that reads its key.
        mHeadlightUEventObserver.startObserving(MATCH_CAR_HEADLIGHT_STATE);
        mHaltSystemObserver.startObserving(MATCH_CAR_HALT_SYSTEM);
        mCarUeventObserver.startObserving(MATCH_CAR_UEVENT);
        mMtTouchCountUEventObserver.startObserving(CAR_MT_TOUCH_COUNT);
    }

    @Override
    public void onDestroy() {
        mHeadlightUEventObserver.stopObserving();
        mHaltSystemObserver.stopObserving();
        mCarUeventObserver.stopObserving();
        mMtTouchCountUEventObserver.stopObserving();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

    }

    private UEventObserver mHeadlightUEventObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEvent event) {
            // A missing key skips the event; otherwise the value is parsed by NumberUtils with 0
            // as the given default and sent as arg1.
            String status = event.get(MATCH_CAR_HEADLIGHT_STATE, null);
            if (status != null) {
                int lightOn = NumberUtils.parseInt(status, 0);
                EventHub.sendEvent(EventCode.EVENT_ARM_HEADLIGHT_STATE_CHANGED, lightOn, 0);
            }
        }
    };

    private UEventObserver mHaltSystemObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEvent event) {
            // Any matching uevent triggers the power-off event; no field of the uevent is read.
            Log.d(TAG, "mHaltSystemObserver uEvent=" + event.toString());
            EventHub.sendEvent(EventCode.EVENT_HIGH_TEMP_POWER_OFF);
        }
    };

    private UEventObserver mMtTouchCountUEventObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEventObserver.UEvent event) {
            String status = event.get(CAR_MT_TOUCH_COUNT, null);
            if (status != null) {
                int count = NumberUtils.parseInt(status, 0);
                EventHub.sendEvent(EventCode.EVENT_MULTI_TOUCH_COUNT, count, 0);
            }
        }
    };

    private UEventObserver mCarUeventObserver = new UEventObserver() {
        @Override
        public void onUEvent(UEvent event) {
            Log.d(TAG, "mCarUeventObserver uEvent=" + event.toString());
            // Keys are checked in a fixed order and the first non-empty one wins, so a uevent
            // carrying both a property change and an audio change is handled only as a property
            // change.
            String prop = event.get(CAR_PROP_CHANGED);
            if (!TextUtils.isEmpty(prop)) {
                onPropChange(prop);
                return;
            }
            prop = event.get(CAR_AUDIO_TRACK_CHANGED);
            if (!TextUtils.isEmpty(prop)) {
                onAudioTrackChanged(prop);
                return;
            }
            prop = event.get(CAR_CFG_NATIVE_CHANGED);
            if (!TextUtils.isEmpty(prop)) {
                onCarCfgNativeChanged(prop);
            }
            return;
        }
    };

    public void onMediaServerDied() {
        // With the kept state cleared, the next audio-track payload with any flag set counts as a
        // change and is broadcast again; an all-zero payload still matches and sends nothing.
        mAFState.reset();
    }

    private void onPropChange(String prop) {
        // The test-command property is forwarded with its value and is never offered to
        // DebugConfig.
        if ("car.test_cmd".equals(prop)) {
            String value = SystemProperties.get(prop);
            EventHub.sendEventOneObject(EventCode.EVENT_TEST_CMD, value);
        } else {
            String value = SystemProperties.get(prop);
            // DebugConfig gets first look at every other property; when it returns true the change
            // is consumed and no broadcast is sent.
            if (DebugConfig.onPropChanged(prop, value)) {
                return;
            }
            // Receivers get a two-element array: the property name, then its current value.
            EventHub.sendEventOneObject(EventCode.EVENT_SYSTEM_PROP_CHANGED, new String[]{prop, value});
        }
    }

    /**
     * Last broadcast audio state, compared against each new payload.
     */
    private final AudioFlingerState mAFState = new AudioFlingerState();
    /**
     * Scratch instance reused for every payload; it is copied into mAFState only when it differs.
     */
    private final AudioFlingerState mTempAFState = new AudioFlingerState();

    // Payload is "totalOn,naviOn,naviActualOn" with integer flags
    private void onAudioTrackChanged(String prop) {
        if (!TextUtils.isEmpty(prop)) {
            String[] props = prop.split(",");
            // A payload with fewer than three fields is dropped, and extra fields are ignored.
            // Each field must parse as an integer and counts as on when greater than zero, so
            // "1,0,2" gives on, off, on.
            if (props.length >= 3) {
                mTempAFState.totalOn = Integer.parseInt(props[0].trim()) > 0;
                mTempAFState.naviOn = Integer.parseInt(props[1].trim()) > 0;
                mTempAFState.naviActualOn = Integer.parseInt(props[2].trim()) > 0;
                // Example: after a reset, "1,0,0" differs, so it is stored and sends arg1 1, arg2
                // 0; the same payload arriving again matches and sends nothing.
                if (!mAFState.isSame(mTempAFState)) {
                    mAFState.set(mTempAFState);
                    notifySoundState(mAFState.totalOn ? 1 : 0, mAFState.naviOn ? 1 : 0, mAFState.naviActualOn ? 1 : 0);
                }
            }
        }
    }

    private void notifySoundState(int totalOn, int naviOn, int naviActualOn) {
        // The event carries totalOn as arg1 and naviOn as arg2.
        EventHub.sendEvent(EventCode.EVENT_ARM_SOUND_STATE_CHANGED, totalOn, naviOn);
    }

    private void onCarCfgNativeChanged(String prop) {
        // The raw payload is passed on to DataManager unparsed.
        DataManager.onCarCfgNativeChanged(prop);
    }

}
