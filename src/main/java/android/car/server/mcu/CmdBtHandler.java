/*
 * Handles Bluetooth app commands 66, 67 and 68 from the MCU and turns them into cannot-enter and
 * mode-changed notifications for the Bluetooth app. The constructor registers this handler for the
 * three command codes, and onHandleCmd matches each frame on its command and sub code together.
 */
package android.car.server.mcu;

import android.car.app.AppDefine;
import android.car.server.eventhub.EventSender;
import android.car.server.mcu.handler.CmdHandler;
import android.car.utils.ByteBufferWrapper;

public class CmdBtHandler extends CmdHandler {
    public CmdBtHandler(McuCmdHandler mcuCmdHandler, int id) {
        super(mcuCmdHandler, id);
        mcuCmdHandler.register(66, this);
        mcuCmdHandler.register(67, this);
        mcuCmdHandler.register(68, this);
    }

    @Override
    public boolean onHandleCmd(int cmd, int subCode, ByteBufferWrapper data) {
        // Skips the two header bytes so that the reads below start at the payload.
        data.seek(2);
        boolean isDataContainAppType = data.testLen(1);
        // command in the high byte, sub code in the low byte
        switch ((cmd << 8) | subCode) {
        // Example: command 67 with sub code 1 gives 0x4301. A registered command with any sub code
        // not listed here returns false.
        case 0x420F:
        case 0x440F:
            EventSender.sendCannotEnterApp(AppDefine.APP_ID_BT, data.getByteAsInt(0));
            return true;
        case 0x4301:
        case 0x4401:
            // The mode is read from the payload when isDataContainAppType holds; otherwise 1 is
            // used.
            sendMcuAppModeChangedV0(AppDefine.APP_ID_BT, isDataContainAppType ? data.getByteAsInt() : 1);
            return true;
        case 0x4381:
        case 0x4481:
            //v0 mode
            sendMcuAppModeChangedV0(AppDefine.APP_ID_BT, 3);
            return true;
        }
        return false;
    }
}
