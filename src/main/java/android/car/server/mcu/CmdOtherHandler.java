/*
 * Handles MCU frames for eleven command codes, which the constructor registers with mMCH.
 * onHandleCmd routes each frame by its code to a private handler, which skips the header and acts
 * on the subCmd. Depending on the subCmd, a handler reports app mode or state changes, stores
 * settings in mDataManager, forwards raw bytes through mCallbackManager, or posts update events.
 * Code 0xF0 keeps state across calls: it joins fragments in mCmdBuffer and hands the finished
 * command back to mMCH.
 */
package android.car.server.mcu;

import android.car.app.AppDefine;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventSender;
import android.car.server.mcu.handler.CmdHandler;
import android.car.utils.ByteArrayBuffer;
import android.car.utils.ByteBufferWrapper;

public class CmdOtherHandler extends CmdHandler {

    /**
     * Holds the fragments of the long command being joined; it is reset when a new command starts,
     * on a bad fragment, and after dispatch.
     */
    ByteArrayBuffer mCmdBuffer = new ByteArrayBuffer();
    /**
     * Count of payload bytes joined so far, which is also the index the next fragment must carry.
     */
    private int mCmdSize = 0;

    public CmdOtherHandler(McuCmdHandler p, int who) {
        super(p, who);
        mMCH.register(0x60, this);
        mMCH.register(0x61, this);
        mMCH.register(0x31, this);
        mMCH.register(0xF0, this);
        mMCH.register(0x4F, this);
        mMCH.register(0x52, this);
        mMCH.register(0x82, this);
        mMCH.register(0x83, this);
        mMCH.register(0x91, this);
        mMCH.register(0x90, this);
        mMCH.register(0xF1, this);
    }

    /**
     * Returns true only when a handler accepts the frame; codes without a case, and subCmds a
     * handler does not list, return false.
     */
    @Override
    public boolean onHandleCmd(int cmd, int subCmd, ByteBufferWrapper buffer) {
        switch (cmd) {
            case 0x31:
                return onHandleGpsCmd(cmd, subCmd, buffer);
            case 0x60:
                return onHandleCanbusCmd(cmd, subCmd, buffer);
            case 0x61:
                return onHandleELuXiangCmd(cmd, subCmd, buffer);
            case 0x4F:
                return onHandleUpdateCmd(cmd, subCmd, buffer);
            case 0x52:
                return onHandleCanbusUpdateCmd(cmd, subCmd, buffer);
            case 0x82:
                return onHandleCarUsbCmd(cmd, subCmd, buffer);
            case 0x83:
                return onHandleOnStarCmd(cmd, subCmd, buffer);
            case 0x91:
                return onHandleEmptySourceCmd(cmd, subCmd, buffer);
            case 0x90:
                return onHandleSyncCmd(cmd, subCmd, buffer);
            case 0xF0:
                return onHandleLongCmd(cmd, subCmd, buffer);
            case 0xF1:
                return onHandleGaiZhuangCmd(cmd, subCmd, buffer);
        }
        return false;
    }


    /**
     * Sub 0x01 reports mode 1 unless a payload byte overrides it, 0x81 reports mode 3, 0x02
     * reports state 2 and 0x82 reports state 4.
     */
    private boolean onHandleGpsCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        _buffer.seek(2);
        // True when at least one byte follows the two-byte header, so 0x01 uses that byte as the
        // mode and otherwise falls back to 1.
        boolean hasData = _buffer.testLen(1);
        switch (subCmd) {
            case 0x01:
                sendMcuAppModeChangedV0(AppDefine.APP_ID_GPS, hasData ? _buffer.getByteAsInt() : 1);
                return true;
            case 0x02:
                sendMcuAppStateChangedV0(AppDefine.APP_ID_GPS, 2);
                return true;
            case 0x81:
                sendMcuAppModeChangedV0(AppDefine.APP_ID_GPS, 3);
                return true;
            case 0x82:
                sendMcuAppStateChangedV0(AppDefine.APP_ID_GPS, 4);
                return true;
            case 0x10:
                mDataManager.setInt("data.set.gps_back_sound", _buffer.getByteAsInt(), 0, DataManager.VALUE_REASON_MCU);
                return true;
            case 0x13:
                // While MCU data is not initialised, the sound mode is not stored and the frame is
                // reported as unhandled.
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.set.gps_sound_mode", _buffer.getByteAsInt(), 0, DataManager.VALUE_REASON_MCU);
                return true;
        }
        return false;
    }


    // Reassembles a command split over several frames and dispatches it once complete
    private boolean onHandleLongCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        // The fragment header is the total size at byte 1 and this fragment's start index at byte
        // 2, so the payload starts at byte 3, which matches the put below.
        _buffer.seek(1);
        int totalSize = _buffer.getByteAsInt();
        int index = _buffer.getByteAsInt();
        int sizeInCmd = _buffer.remaining();
        if (index == 0) {
            mCmdBuffer.reset();
            mCmdSize = 0;
        }
        // A fragment whose index differs from the bytes gathered so far drops the partial command,
        // but the frame still counts as handled. Example: after 6 bytes, a fragment with index 4
        // clears the buffer.
        if (index != mCmdSize || sizeInCmd < 0) {
            mCmdBuffer.reset();
            mCmdSize = 0;
            return true;
        }
        mCmdBuffer.put(_buffer.array(), 3, sizeInCmd);
        mCmdSize += sizeInCmd;
        // Example: totalSize 10, then index 0 with 6 bytes gives mCmdSize 6 and no dispatch. Next,
        // index 6 with 4 bytes gives 6 + 4 >= 10, so all 10 bytes are dispatched and the state is
        // cleared.
        if ((index + sizeInCmd) >= totalSize) {
            mMCH.dispatchContentCmd(mCmdBuffer.toByteArray());
            mCmdBuffer.reset();
            mCmdSize = 0;
        }
        return true;
    }

    private boolean onHandleCanbusCmd(int cmd, int subCmd, ByteBufferWrapper buffer) {
        buffer.seek(2);
        switch (subCmd) {
            case 0x00:
                // Takes every byte after the two-byte header.
                byte[] data = buffer.getByteArray(buffer.limit() - 2);
                // A payload whose first byte is 0xAB is passed on with that byte changed to 0xAA,
                // and the rest is left as is.
                if(data != null && data.length > 0 && data[0] == (byte) 0xAB) {
                    data[0] = (byte) 0xAA;
                }
                mCallbackManager.callbackCanbusData(data);
                return true;
            // These subCmds are accepted without any action, so they do not fall through to false.
            case 0x96:
                return true;
            case 0xF0:
                return true;
        }
        return false;
    }

    private boolean onHandleELuXiangCmd(int cmd, int subCmd, ByteBufferWrapper buffer) {
        buffer.seek(2);
        switch (subCmd) {
            case 0x10:
                // Forwards exactly one byte after the header as CAN bus data.
                byte[] data = buffer.getByteArray(1);
                mCallbackManager.callbackCanbusData(data);
                return true;
        }
        return false;
    }

    private boolean onHandleUpdateCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        _buffer.seek(2);
        switch (subCmd) {
            case 0x11:
                int result = _buffer.getByteAsInt(0);
                // A result of 0x09 asks for an MCU update to start.
                if (result == 0x09) {
                    EventHub.sendEvent(EventCode.EVENT_REQUEST_START_MCU_UPDATE);
                }
                break;
            case 0x12:
                mDataManager.setString("info.set.mcu_version", _buffer.getString(), 0, DataManager.VALUE_REASON_MCU);
                break;
        }
        // The whole raw frame, header included, goes to the update callback for every subCmd, so
        // this handler always returns true.
        mCallbackManager.callbackMcuUpdateData(_buffer.array());
        return true;
    }

    private boolean onHandleCanbusUpdateCmd(int cmd, int subCmd, ByteBufferWrapper buffer) {
        buffer.seek(2);
        switch (subCmd) {
            case 0x11:
                int updateRequest = buffer.getByteAsInt(0);
                if (updateRequest == 0x09) {
                    EventHub.sendEvent(EventCode.EVENT_REQUEST_START_CANBUS_UPDATE);
                }
                break;
        }
        // As with the MCU update, the full frame is forwarded whatever the subCmd.
        mCallbackManager.callbackCanbusUpdateData(buffer.array());
        return true;
    }

    private boolean onHandleCarUsbCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        _buffer.seek(2);
        boolean hasData = _buffer.testLen(1);
        switch (subCmd) {
            case 0x01:
                sendMcuAppModeChangedV0(AppDefine.APP_ID_CarUsb, hasData ? _buffer.getByteAsInt() : 1);
                return true;
            case 0x81:
                sendMcuAppModeChangedV0(AppDefine.APP_ID_CarUsb, 3);
                return true;
            case 0x0f:
                // The byte after the header is passed on as the app type that could not be
                // entered.
                int appType = _buffer.getByteAsInt(0);
                EventSender.sendCannotEnterApp(AppDefine.APP_ID_CarUsb, appType);
                return true;
        }
        return false;
    }

    private boolean onHandleOnStarCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        _buffer.seek(2);
        boolean hasData = _buffer.testLen(1);
        switch (subCmd) {
            case 0x01:
                sendMcuAppModeChangedV0(AppDefine.APP_ID_OnStar, hasData ? _buffer.getByteAsInt() : 1);
                return true;
            case 0x81:
                sendMcuAppModeChangedV0(AppDefine.APP_ID_OnStar, 3);
                return true;
            case 0x0f:
                int appType = _buffer.getByteAsInt(0);
                EventSender.sendCannotEnterApp(AppDefine.APP_ID_OnStar, appType);
                return true;
        }
        return false;
    }

    private boolean onHandleEmptySourceCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        _buffer.seek(2);
        // This byte is read before the switch, so it is also read for subCmds that do not use it.
        int appType = _buffer.getByteAsInt(0);
        switch (subCmd) {
            case 0x01:
                // A zero type maps to the empty-source app; any other type is offset into an app
                // id. For example, type 2 gives 65738.
                if (appType == 0x00) {
                    sendMcuAppModeChangedV0(AppDefine.APP_ID_EmptySource, 1);
                } else {
                    sendMcuAppModeChangedV0(appType + 65736, 1);
                }
                return true;
            case 0x81:
                sendMcuAppModeChangedV0(AppDefine.APP_ID_EmptySource, 3);
                return true;
        }
        return false;
    }

    private boolean onHandleSyncCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        _buffer.seek(2);
        int displayIndex;
        switch (subCmd) {
            case 0x01:
                displayIndex = _buffer.getByteAsInt(0);
                _buffer.getByteAsInt(0);
                // The app id is the display index plus 65586, so index 1 gives 65587. Sub 0x01
                // reports mode 1 and 0x81 reports mode 3.
                sendMcuAppModeChangedV0(displayIndex + 65586, 1);
                return true;
            case 0x81:
                displayIndex = _buffer.getByteAsInt(0);
                _buffer.getByteAsInt(0);
                sendMcuAppModeChangedV0(displayIndex + 65586, 3);
                return true;
        }
        return false;
    }

    private boolean onHandleGaiZhuangCmd(int cmd, int subCmd, ByteBufferWrapper _buffer) {
        // Every 0xF1 frame is reported as unhandled.
        _buffer.seek(2);
        return false;
    }

}
