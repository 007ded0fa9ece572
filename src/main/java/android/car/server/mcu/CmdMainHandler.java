/*
 * Decodes the main MCU command set. It registers for fourteen command codes, and onHandleCmd
 * dispatches each frame by command to a handler that reads a sub code or tag. That handler turns
 * the payload into EventHub events, DataManager values, main-info state, touch input or audio
 * changes. Several cases return false while isMcuDataNoInit holds. Volume work is split across two
 * threads: onMcuVolume stores the latest level under mVolumeLock and posts a delayed message, and
 * VolumeHandler applies it on its own thread. Mode-able bits become per-app able events through a
 * bit-position table.
 */
package android.car.server.mcu;

import android.car.server.CarServiceMain;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.define.McuMode;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventSender;
import android.car.server.main.GlobalValue;
import android.car.server.mcu.handler.CmdHandler;
import android.car.server.power.CarPowerManager;
import android.car.server.utils.AudioHelper;
import android.car.server.utils.SystemHelper;
import android.car.utils.ByteBufferWrapper;
import android.car.utils.NumberUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class CmdMainHandler extends CmdHandler {
    static final String TAG = "Car-CmdMainHandler";

    static final int ABLE_BIT_POS_RADIO = 0;
    static final int ABLE_BIT_POS_DVD = 1;
    static final int ABLE_BIT_POS_USB = 2;
    static final int ABLE_BIT_POS_SD = 3;
    static final int ABLE_BIT_POS_AUX = 4;
    static final int ABLE_BIT_POS_ATV = 5;
    static final int ABLE_BIT_POS_DTV = 6;
    static final int ABLE_BIT_POS_ARM_TV = 7;
    static final int ABLE_BIT_POS_BT = 8;
    static final int ABLE_BIT_POS_IPOD = 9;
    static final int ABLE_BIT_POS_GPS = 10;
    static final int ABLE_BIT_POS_VIRTUAL_DISC = 11;
    static final int ABLE_BIT_POS_CAR_USB = 12;
    static final int ABLE_BIT_POS_ONSTAR = 13;
    static final int ABLE_BIT_POS_CAR_BT = 14;

    /**
     * Indexed by able-bit position, from 0 to 14. An entry of 0 means that bit sends no app event.
     */
    private static final int[] BITS_POS_TO_APPID = {
        65536, 65546, 65547, 65548, 65549,
        65550, 65552, 0, 65537, 0, 262144, 65555, 0, 0, 0
    };

    /**
     * Bounds the scan in onModeAbleState, so any able bit at position 15 or above is ignored.
     */
    private static final int ABLE_BIT_POS_COUNT = BITS_POS_TO_APPID.length;

    private static final int APP_TYPE_EXIT = 0;
    private static final int APP_TYPE_ENTER = 1;

    private static final int MSG_ON_MCU_VOLUME = 10;

    /**
     * mMcuVolume and mVolumeShowUi are written by onMcuVolume and read on the volume thread, both
     * under mVolumeLock.
     */
    private int mMcuVolume = 0;
    private boolean mVolumeShowUi = false;
    private final Object mVolumeLock = new Object();
    private final VolumeHandler mVolumeHandler;

    public CmdMainHandler(McuCmdHandler mcuCmdHandler, int id) {
        super(mcuCmdHandler, id);

        // The volume thread's looper backs mVolumeHandler, so delayed volume changes run off the
        // caller's thread.
        HandlerThread mcuVoiceHT = new HandlerThread("CarVolumeHandler");
        mcuVoiceHT.start();
        mVolumeHandler = new VolumeHandler(mcuVoiceHT.getLooper());

        mMCH.register(1, this);
        mMCH.register(2, this);
        mMCH.register(3, this);
        mMCH.register(4, this);
        mMCH.register(5, this);
        mMCH.register(6, this);
        mMCH.register(8, this);
        mMCH.register(11, this);
        mMCH.register(13, this);
        mMCH.register(14, this);
        mMCH.register(17, this);
        mMCH.register(19, this);
        mMCH.register(20, this);
        mMCH.register(33, this);
    }

    @Override
    public boolean onHandleCmd(int cmd, int subCode, ByteBufferWrapper data) {
        // Cases that call a handler returning void, plus registered codes with no case such as 8,
        // fall through to return true. Cases that return a handler's result pass its false back
        // for sub codes that handler does not accept.
        switch (cmd) {
        case 1: return handleMainCmd(data);
        case 2: handleVolumeCmd(data); break;
        case 3: handleKeyCmd(data); break;
        case 4: return handleFlagCmd(data);
        case 6: return handleCarStateCmd(data);
        case 5: handleTimeCmd(data); break;
        case 11: handleTouchCmd(subCode, data); break;
        case 19: return handleUserInputCmd(data);
        case 20: return handleAudioOutputCmd(data);
        case 17: return handleMachineStateCmd(data);
        case 33: return handleDataStateCmd(data);
        case 13:
            // head light changed
            EventHub.sendEvent(EventCode.EVENT_HEAD_LIGHT_CHANGED, subCode, 0);
            break;
        case 14:
            // mcu type
            mDataManager.setInt("mcu.type", subCode, DataManager.FLAG_FORCE_NOT_NOTIFY, DataManager.VALUE_REASON_MCU);
            break;
        default: break;
        }
        return true;
    }

    private boolean handleMainCmd(ByteBufferWrapper data) {
        // Unlike the Bluetooth handler, the sub code here is the byte after the first header byte,
        // read from the payload.
        data.seek(1);
        final int subCode = data.getByteAsInt();
        switch (subCode) {
        case 1:
            EventHub.sendEvent(EventCode.EVENT_MCU_POWER_STATE, data.getByteAsInt(), 0);
            break;
        case 2:
            EventHub.sendEvent(EventCode.EVENT_MCU_ACC_STATE, data.getByteAsInt(), 0);
            break;
        case 10:
            EventHub.sendEvent(EventCode.EVENT_MCU_SWITCH_VIDEO, data.getByteAsInt(), 0);
            break;
        case 16:
            EventHub.sendEvent(EventCode.EVENT_SWITCH_SCREEN_LIGHT);
            break;
        case 17:
            // Refused while the MCU data is not initialised, so the mirror setting is not flipped
            // from an uninitialised value.
            if (isMcuDataNoInit()) {
                return false;
            }
            // toggle the back car mirror setting
            boolean showRearView = !mDataManager.getBoolean("data.set.video.backcar_mirror", false);
            mDataManager.setBoolean("data.set.video.backcar_mirror", showRearView, DataManager.FLAG_FROM_CLIENT | DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
            break;
        case 29:
            int powerOnType = data.getByteAsInt(0);
            int clearMemory = data.getByteAsInt(0);
            Log.d(TAG, "onMcuFirstPowerOn... powerOnType=" + powerOnType + ", clearMemory="+clearMemory);
            // The first-power-on event is sent synchronously, and only when clearMemory is 0.
            if (clearMemory == 0) {
                EventHub.sendEventSync(EventCode.EVENT_MCU_FIRST_POWER_ON);
            }
            break;
        case 129:
            mMainInfo.setAccState(GlobalValue.MainInfo.State.On);
            mMainInfo.setPowerState(GlobalValue.MainInfo.State.On);
            mMainInfo.setLcdState(GlobalValue.MainInfo.State.On);
            EventHub.sendEvent(EventCode.EVENT_DETECT_TOUCH_ENABLE);
            EventHub.sendEvent(EventCode.EVENT_TO_MCU_ARM_SOUND_STATE);
            break;
        case 26:
            // Builds the run time from the next three payload bytes, with 0 passed as the first
            // argument.
            int totalRunTime = NumberUtils.makeIntByByte(0, data.getByteAsInt(),
                    data.getByteAsInt(), data.getByteAsInt());
            mDataManager.setInt("state.factory.total_run_time", totalRunTime, 0, DataManager.VALUE_REASON_MCU);
            break;
        case 24:
            // accepted, nothing to do
            break;
        case 19:
            // mode able bits are sent little endian
            data.order(ByteOrder.LITTLE_ENDIAN);
            int modeAbleBits = data.getInt();
            // Restores big-endian order so that later reads on the same wrapper are not affected.
            // Example: bytes 01 00 00 00 read little endian give 1, which is able bit 0.
            data.order(ByteOrder.BIG_ENDIAN);
            onModeAbleState(modeAbleBits);
            break;
        case 25:
            int enableMute = data.getByteAsBoolean(false) ? 1 : 0;
            EventHub.sendEvent(EventCode.EVENT_MCU_REQUEST_DSP_MUTE, enableMute, 0);
            break;
        case 22:
            // Every remaining byte is joined with commas, with no comma after the last one.
            final int remaining = data.remaining();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < remaining; i++) {
                sb.append(data.getByte());
                if (i < (remaining - 1 )) {
                    sb.append(",");
                }
            }
            Log.d(TAG, "onMcuResetArmInfo=" + sb.toString());
            mDataManager.setString("state.factory.mcu_reset_arm_info", sb.toString(), 0, DataManager.VALUE_REASON_MCU);
            break;
        default:
            return false;
        }
        return true;
    }

    private void handleVolumeCmd(ByteBufferWrapper data) {
        data.seek(1);
        final int volume = data.getByteAsInt();
        // The byte after the volume is a show-UI flag; any nonzero value means true.
        final boolean showUi = (data.getByteAsInt() != 0);
        onMcuVolume(volume, showUi);
    }

    private void handleTimeCmd(ByteBufferWrapper data) {
        data.seek(1);
        // The year is a two-byte value, followed by one byte each for month, day, hour, minute and
        // second. The month is one-based here; onMcuTime converts it.
        int year = data.getShortAsInt();
        int month = data.getByteAsInt();
        int day = data.getByteAsInt();
        int hour = data.getByteAsInt();
        int minute = data.getByteAsInt();
        int second = data.getByteAsInt();
        onMcuTime(year, month, day, hour, minute, second);
    }

    private void handleKeyCmd(ByteBufferWrapper data) {
        data.seek(1);
        int keyCode = data.getByteAsInt();
        switch (keyCode) {
        // Key 161 is consumed with no event. Keys 144 and 143 become power state 0 and 1, and
        // every other key is forwarded as an MCU key event.
        case 161: break;
        case 144:
            EventHub.sendEvent(EventCode.EVENT_MCU_POWER_STATE, 0, 0); break;
        case 143:
            EventHub.sendEvent(EventCode.EVENT_MCU_POWER_STATE, 1, 0); break;
        default: EventHub.sendEvent(EventCode.EVENT_MCU_KEY, keyCode, 0); break;
        }
    }

    private boolean handleFlagCmd(ByteBufferWrapper data) {
        data.seek(1);
        int flagTag = data.getByteAsInt();
        int value = data.getByteAsInt();
        switch (flagTag) {
        case 1:
            // For the mute flag, a third byte selects whether mute UI may be shown, read with
            // getByteAsBoolean(true).
            onMcuMute(value != 0, data.getByteAsBoolean(true)); break;
        case 2:
            if (isMcuDataNoInit()) {
                return false;
            }
            int initFlag = data.getByteAsInt(0);
            // An optional byte after the value chooses the reason: 1 marks the change as
            // user-made, anything else as init.
            String source = initFlag == 1 ? DataManager.VALUE_REASON_MCU_USER : DataManager.VALUE_REASON_MCU_INIT;
            mDataManager.setInt("data.set.system.loud", value, 0, source);
            break;
        case 3:
            if (isMcuDataNoInit()) {
                return false;
            }
            mDataManager.setInt("data.set.system.beep", value, 0, DataManager.VALUE_REASON_MCU);
            break;
        case 4:
            mDataManager.setInt("data.set.system.rds", value, 0, DataManager.VALUE_REASON_MCU);
            break;
        case 5:
            // Only values 1 and 0 change the user power flag. Other values are ignored but the
            // frame is still reported as handled.
            if (value == 1) {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, true);
            } else if (value == 0) {
                EventSender.setPowerFlag(CarPowerManager.POWER_FLAG_USER, false);
            }
            break;
        default: return false;
        }
        return true;
    }

    private boolean handleCarStateCmd(ByteBufferWrapper data) {
        data.seek(1);
        int stateTag = data.getByteAsInt();
        int value = data.getByteAsInt();
        switch (stateTag) {
        case 1:
            mDataManager.setInt("state.main.brake", value, 0, DataManager.VALUE_REASON_MCU);
            break;
        default: return false;
        }
        return true;
    }

    private void handleTouchCmd(int touchType, ByteBufferWrapper data) {
        // The touch type comes from the sub code. X and y are signed shorts after the two header
        // bytes. The frame carries one point, pointer id 0, and no touch size.
        data.seek(2);
        short x = data.getShort();
        short y = data.getShort();
        EventSender.sendMcuTouch(touchType, 0, x, y, 0, 0);
    }

    private boolean handleUserInputCmd(ByteBufferWrapper data) {
        data.seek(1);
        int sub = data.getByteAsInt();
        switch (sub) {
        case 2:
            EventSender.requestWakeUp(100);
            break;
        case 132:
            // Reads type and index bytes, the x and y shorts, and then two more shorts read with
            // getShort((short) 0).
            EventSender.sendMcuTouch(data.getByteAsInt(), data.getByteAsInt(), data.getShort(),
                    data.getShort(), data.getShort((short) 0), data.getShort((short) 0));
            break;
        case 1:
        // Sub codes 1 and 129 are accepted with no action, so they return true.
        case 129:
            break;
        case 130:
            int touchType = data.getByteAsInt();
            int buttonId = data.getByteAsInt();
            int clickCount = data.getByteAsInt();
            int state = data.getByteAsInt();
            // The touch type goes as the event argument, and button id, click count and state
            // follow in the extra array.
            EventHub.sendEvent(EventCode.EVENT_MCU_KEY, touchType, 0,
                    new int[] {buttonId, clickCount, state});
            break;
        case 131:
            int touchIndex = data.getByteAsInt();
            short touchX = data.getShort();
            short touchY = data.getShort();
            short curvatureX = data.getShort((short) 0);
            short curvatureY = data.getShort((short) 0);
            if (DebugConfig.MCU_DEBUG) {
                Log.d(TAG, "onTouch:" + touchIndex + "===0===" +touchX+"==="+touchY+"===" +curvatureX+"===" +curvatureY);
            }
            EventSender.sendMcuTouch(touchIndex, 0, touchX, touchY, curvatureX, curvatureY);
            break;
        default: return false;
        }
        return true;
    }

    private boolean handleAudioOutputCmd(ByteBufferWrapper data) {
        data.seek(1);
        int sub = data.getByteAsInt();
        switch (sub) {
        case 3:
            byte[] bytes = data.getByteArray(1);
            // The single byte read after the sub code becomes the mute argument of the DSP mute
            // request.
            EventHub.sendEvent(EventCode.EVENT_MCU_REQUEST_DSP_MUTE, bytes[0], 0);
            break;
        case 4:
            EventHub.sendEvent(EventCode.EVENT_MCU_REQUEST_DSP_BEEP);
            break;
        default: return false;
        }
        return true;
    }

    private boolean handleMachineStateCmd(ByteBufferWrapper data) {
        data.seek(1);
        int sub = data.getByteAsInt();
        // No default case, so any sub code returns true, even one with no branch here.
        switch (sub) {
        case 130:
            // The ARM OK ack is sent only when the byte after the sub code is 1.
            if (data.getByteAsInt() == 1) {
                EventHub.sendEvent(EventCode.EVENT_MCU_ARM_OK_ACK);
            }
            break;
        case 160:
            int version = data.getInt(0);
            // The version int is split with NumberUtils into area, primary and secondary parts.
            // Only primary and secondary go into the stored protocol string.
            int area = NumberUtils.getByteValue(version, 3);
            int primary = NumberUtils.getByteValue(version, 2);
            int secondary = NumberUtils.getLowShort(version);
            mMainInfo.setMcuProtocolVersion(area, primary, secondary);
            mDataManager.setString("info.main.mcu_protocol_version",
                    ProtocolVersion.formatProtocolString(primary, secondary), 0, DataManager.VALUE_REASON_MCU);
            break;
        case 161:
            onMcuNewAppChanged(data.getByteAsInt(), data.getByteAsInt(), data.getByteAsInt(),
                    data.getByteAsInt());
            break;
        case 2:
            // battery voltage: 8 bit (type 1) or 12 bit (type 2) sample, reference 5V or 3.3V
            int batteryType = data.getByteAsInt();
            if (batteryType == 1) {
                int volatValue = data.getByteAsInt(0);
                int refPowerType = data.getByteAsInt(0);
                float refPower = refPowerType == 1 ? 5.0F : 3.3F;
                // Scales the 8-bit sample to the reference voltage and multiplies by 11. Example:
                // a sample of 128 with the 3.3V reference gives 128/255*3.3*11, about 18.22.
                float volt = volatValue * 1.0F / 255.0F * refPower * 11.0F;
                mDataManager.setFloat("info.set.mcu_battery_volt", volt, 0, DataManager.VALUE_REASON_MCU);
            } else if (batteryType == 2) {
                int volatValue = data.getShortAsInt(0);
                int refPowerType = data.getByteAsInt(0);
                // Samples outside the 12-bit range 0 to 4095 are dropped. Example: 2048 with the
                // 5V reference gives 2048/4095*5*11, about 27.51.
                if (volatValue >= 0 && volatValue <= 4095) {
                    float refPower = refPowerType == 1 ? 5.0F : 3.3F;
                    float volt = volatValue * 1.0F / 4095.0F * refPower * 11.0F;
                    mDataManager.setFloat("info.set.mcu_battery_volt", volt, 0, DataManager.VALUE_REASON_MCU);
                }
            }
            break;
        }
        return true;
    }

    private void onMcuNewAppChanged(int appType, int appArea, int appId, int version) {
        // Two mapped ids are offsets to which appId is added. Example: 65586 with appId 3 gives
        // 65589, and 65539 with appId 2 gives 65738. When appId is 0, 65539 is kept as it is.
        int goalId = McuMode.mcuModeToArmAppId(appArea);
        if (goalId == 65586) {
            goalId += appId;
        } else if (goalId == 65539 && appId != 0) {
            goalId = 65736 + appId;
        }
        // The tv_type setting, which counts as 2 when unset, swaps 65550 for 65552.
        if (goalId == 65550 && mDataManager.getInt("data.factory.tv_type", 2) == 2) {
            goalId = 65552;
        }
        // Only an enter notice sends an app-changed event. Any other app type, exit included,
        // sends nothing.
        if (appType == APP_TYPE_ENTER) {
            EventSender.sendMcuAppChanged(goalId, 1);
        }
    }

    private boolean handleDataStateCmd(ByteBufferWrapper data) {
        data.seek(1);
        int sub = data.getByteAsInt();
        switch (sub) {
        case 0x01:
            // A status byte of 0 is reported as 1, and any other value as 0.
            int isDataInitOK = data.getByte() == 0? 1 : 0;
            EventHub.sendEvent(EventCode.EVENT_MCU_DATA_INIT_STATE, isDataInitOK, 0);
            break;
        default: return false;
        }
        return true;
    }

    /**
     * Applies the mute state sent by the MCU.
     * @param isMute MCU发送状态
     * @param isMainState whether the mute UI may be shown
     */
    private void onMcuMute(boolean isMute, boolean isMainState) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onMcuMute:" + isMute + ", showUi=" + isMainState);
        }
        // Mute UI is suppressed in back car, back view, front view and calibration. If none of
        // these applies, it is shown only when the low byte of the status bar status is 0.
        boolean showUi = isMainState && !mMainInfo.isInBackCar()
                && !mMainInfo.isInBackView() && !mMainInfo.isInFrontView() && !mMainInfo.isInCalibration();
        if (showUi) {
            int status = CarServiceMain.getFrameworkManager().getStatusBarStatus();
            showUi = (status & 0xFF) == 0; //状态栏不显示
        }
        AudioHelper.setMute(isMute, showUi, true);
    }

    /**
     * Stores the volume sent by the MCU and applies it shortly afterwards on the volume thread.
     * @param volume MCU volume
     * @param showUi false 不显示
     */
    private void onMcuVolume(int volume, boolean showUi) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onMcuVolume:" + volume + ", showUI=" + showUi);
        }
        // Every call stores the newest level and sends the changed event at once, but a delayed
        // message is queued only if none is pending. Example: volumes 10, 11 and 12 arriving
        // within 50 ms queue one message, which applies 12.
        synchronized (mVolumeLock) {
            mMcuVolume = volume;
            mVolumeShowUi = showUi;
            EventHub.sendEvent(EventCode.EVENT_MCU_VOLUME_CHANGED, volume, 0);
            if (!mVolumeHandler.hasMessages(MSG_ON_MCU_VOLUME)) {
                mVolumeHandler.sendEmptyMessageDelayed(MSG_ON_MCU_VOLUME, 50);
            }
        }
    }

    public void onModeAbleState(int abilities) {
        if (DebugConfig.MCU_DEBUG) {
            Log.e(TAG, "onModeAbleState=" + Integer.toHexString(abilities));
        }
        // Returns a mask of the bits that differ from the previous stored value.
        int changedBits = mMainInfo.setModeAbleBits(abilities); // only changed bits are set
        if (DebugConfig.MCU_DEBUG) {
            Log.e(TAG, "onModeAbleState change=" + Integer.toHexString(changedBits));
        }
        if (changedBits == 0) { // no change
            return;
        }
        int appId = 0;
        boolean able = false;
        int bitPos = 0;
        // Example: a change from 0b101 to 0b011 gives changed bits 0b110. Bit 1 is sent as able
        // and bit 2 as not able, each through the app id at that position in BITS_POS_TO_APPID.
        while (bitPos < ABLE_BIT_POS_COUNT) {
            if (NumberUtils.testBit(changedBits, bitPos)) {
                appId = BITS_POS_TO_APPID[bitPos];
                if (appId != 0) {
                    able = NumberUtils.testBit(abilities, bitPos);
                    EventSender.sendMcuAppModeAble(appId, able);
                }
            }
            bitPos++;
        }
    }

    /**
     * 记录MCU时间，比较前后时间判断是否对时
     */
    public void onMcuTime(int year, int month, int monthDay, int hour, int minute, int second) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onMcuTime:" + year + "-" + month + "-" + monthDay + " " + hour + ":" + minute + ":" + second);
        }
        // The main info gets a zero-based month to match Calendar.
        mMainInfo.setTime(year, month - 1, monthDay, hour, minute, second);
        TimeZone localTimeZone = TimeZone.getDefault();
        Calendar c = Calendar.getInstance();
        // The current time is read before clear, because clear wipes the Calendar fields that set
        // then overwrites.
        long armTimeInMs = c.getTimeInMillis();
        // clear also zeroes the milliseconds, so the MCU time is exact to the second in the
        // default time zone.
        c.clear();
        c.set(year, month - 1, monthDay, hour, minute, second);
        long mcuTimeInMs = c.getTimeInMillis();
        long offset = armTimeInMs - mcuTimeInMs;
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "onMcuTime armTimeInMs=" + armTimeInMs + ", mcuTimeInMs-" + mcuTimeInMs
                    + ", offset=" + offset);
        }
        // The system clock is set only when it differs from the MCU by more than 60000 ms.
        // Example: a 45 s gap is left alone, while a 2 min gap is corrected.
        if (Math.abs(offset) > 60000L) {
            SystemHelper.setSystemDateTime(localTimeZone, year, month - 1, monthDay, hour, minute, second);
        }
    }

    /**
     * Runs on the CarVolumeHandler thread and ignores every message other than MSG_ON_MCU_VOLUME.
     */
    class VolumeHandler extends Handler {
        public VolumeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ON_MCU_VOLUME:
                handleOnMcuVolume();
                break;
            }
        }
    }

    /**
     * Applies the last volume stored by onMcuVolume.
     */
    private void handleOnMcuVolume() {
        int volume;
        boolean showUi;
        // Only the copy is made under the lock, so AudioHelper.setVolume runs without blocking a
        // concurrent onMcuVolume.
        synchronized(mVolumeLock) {
            volume = mMcuVolume;
            showUi = mVolumeShowUi;
        }

        Log.d(TAG, "handleOnMcuVolume:" + volume + ", showUI=" + showUi);
        AudioHelper.setVolume(volume, showUi, true);
    }
}
