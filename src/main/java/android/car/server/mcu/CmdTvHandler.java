/*
 * Decodes MCU messages for three TV-style apps (TV, DVB-T and CMMB), each registered as its own
 * source, and reports them as app mode events through EventSender or as TV state values in
 * DataManager. onHandleCmd skips two leading bytes and routes by source to a per-app handler; all
 * three share the mode, mode-able, cannot-enter and forced mode 3 commands. Only the TV handler
 * also handles frequency range, current frequency, channel, system, search state and the
 * has-signal request. Each handler returns false for an unknown command id.
 */
package android.car.server.mcu;

import android.car.app.AppDefine;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventSender;
import android.car.server.mcu.handler.CmdHandler;
import android.car.utils.ByteBufferWrapper;

public class CmdTvHandler extends CmdHandler {
    /**
     * Reused for every frequency range message: the four shorts overwrite it in place before it is
     * passed to DataManager.
     */
    int[] mTvFreqRange = new int[4];

    /**
     * Sources 57, 58 and 59 map to the TV, DVB-T and CMMB handlers in onHandleCmd.
     */
    public CmdTvHandler(McuCmdHandler mch, int id) {
        super(mch, id);

        mMCH.register(57, this);
        mMCH.register(58, this);
        mMCH.register(59, this);
    }

    @Override
    public boolean onHandleCmd(int sourCmd, int tagCmd, ByteBufferWrapper data) {
        ///< 跳过前两个字节
        data.seek(2);

        ///< 获得后续的命令数据
        switch(sourCmd) {
            case 57: {
                return onHandleTvCmd(sourCmd, tagCmd, data);
            }

            case 58: {
                return onHandleDvbtCmd(sourCmd, tagCmd, data);
            }

            case 59: {
                return onHandleCmmbCmd(sourCmd, tagCmd, data);
            }
        }

        return false;
    }

    public boolean onHandleTvCmd(int sourCmd, int tagCmd, ByteBufferWrapper data) {
        // hasData is checked before any read, so a command 1 message with no payload still reports
        // mode 1.
        final boolean hasData = data.testLen(1);
        switch (tagCmd) {
        case 1: {
            sendMcuAppModeChangedV0(AppDefine.APP_ID_TV, 
                hasData ? data.getByteAsInt() : 1);
            break;
        }

        // The enable flag is read as a single byte interpreted as a boolean.
        case 2: {
            EventSender.sendMcuAppModeAble(AppDefine.APP_ID_TV, 
                data.getByteAsBoolean());
            break;
        }

        case 15: {
            // 0:Region error 1:No found
            EventSender.sendCannotEnterApp(AppDefine.APP_ID_TV, 
                data.getByteAsInt(0));
            break;
        }

        // Command 129 always reports mode 3 and reads no payload.
        case 129: {
            sendMcuAppModeChangedV0(AppDefine.APP_ID_TV, 3);
            break;
        }

        case 16: {
            // Four shorts are read in order into slots 0 to 3, and FLAG_FORCE_NOTIFY publishes the
            // array even when it matches the previous one.
            mTvFreqRange[0] = data.getShortAsInt();
            mTvFreqRange[1] = data.getShortAsInt();
            mTvFreqRange[2] = data.getShortAsInt();
            mTvFreqRange[3] = data.getShortAsInt();

            //LogUp: state.tv.freq_range
            mDataManager.setIntArray("state.tv.freq_range", 
                mTvFreqRange, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
            break;
        }

        case 17: {
            // Frequency comes as a short, while channel, system and search below are single bytes;
            // all are force-notified.
            int freq = data.getShortAsInt();
            //LogUp: state.tv.curr_freq
            mDataManager.setInt("state.tv.curr_freq", 
                freq, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
            break;
        }

        case 18: {
            int channel = data.getByteAsInt(0);
            
            //LogUp: state.tv.channel
            mDataManager.setInt("state.tv.channel", 
                channel, DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
            break;
        }

        case 19: {
            //LogUp: state.tv.system
            mDataManager.setInt("state.tv.system", 
                data.getByteAsInt(), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
            break;
        }

        case 20: {
            //LogUp: state.tv.search
            mDataManager.setInt("state.tv.search", 
                data.getByteAsInt(), DataManager.FLAG_FORCE_NOTIFY, DataManager.VALUE_REASON_MCU);
            break;
        }

        case 21: {
            // Sends a request with value 0 and no bundle; no payload is read.
            onMcuRequest("request.tv.request.has_signal", 0, null);
            break;
        }

        default:
            return false;
        }

        return true;
    }

    /**
     * Shares the TV handler's first four commands but with the DVB-T app id; other ids return
     * false.
     */
    public boolean onHandleDvbtCmd(int sourCmd, int tagCmd, ByteBufferWrapper data) {
        final boolean hasData = data.testLen(1);
        switch (tagCmd) {
        case 1: {
            sendMcuAppModeChangedV0(AppDefine.APP_ID_DVBT, 
                hasData ? data.getByteAsInt() : 1);
            break;
        }

        case 2: {
            EventSender.sendMcuAppModeAble(AppDefine.APP_ID_DVBT, 
                data.getByteAsBoolean());
            break;
        }

        case 15: {
            EventSender.sendCannotEnterApp(AppDefine.APP_ID_DVBT, 
                data.getByteAsInt(0));
            break;
        }

        case 129: {
            sendMcuAppModeChangedV0(AppDefine.APP_ID_DVBT, 3);
            break;
        }

        default:
            return false;
        }

        return true;
    }

    /**
     * Same command set as the DVB-T handler, using the CMMB app id.
     */
    public boolean onHandleCmmbCmd(int sourCmd, int tagCmd, ByteBufferWrapper data) {
        final boolean hasData = data.testLen(1);
        switch (tagCmd) {
        case 1: {
            sendMcuAppModeChangedV0(AppDefine.APP_ID_CMMB, 
                hasData ? data.getByteAsInt() : 1);
            break;
        }

        case 2: {
            EventSender.sendMcuAppModeAble(AppDefine.APP_ID_CMMB, 
                data.getByteAsBoolean());
            break;
        }

        case 15: {
            EventSender.sendCannotEnterApp(AppDefine.APP_ID_CMMB, 
                data.getByteAsInt(0));
            break;
        }

        case 129: {
            sendMcuAppModeChangedV0(AppDefine.APP_ID_CMMB, 3);
            break;
        }

        default:
            return false;
        }

        return true;
    }
}
