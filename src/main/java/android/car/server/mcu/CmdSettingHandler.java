/*
 * Decodes MCU setting messages from three sources (audio, system and factory settings) and turns
 * each into DataManager values, onMcuRequest calls or RadioCore calls. The dispatcher calls
 * onHandleCmd, which skips two leading bytes and routes by source to one of three handlers that
 * switch on the command id. Each handler returns true for an id it recognises and false otherwise,
 * including several ids that are refused while isMcuDataNoInit() holds. Most commands store the
 * first payload byte as the setting value; others read more fields, build arrays, or rewind and
 * re-read the payload. The only state kept between messages is mCanbusType, which gathers canbus
 * type lists sent over several packets.
 */
package android.car.server.mcu;

import android.car.server.data.DataManager;
import android.car.server.mcu.handler.CmdHandler;
import android.car.server.radio.RadioCore;
import android.car.utils.ByteBufferWrapper;
import android.car.utils.NumberUtils;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CmdSettingHandler  extends CmdHandler {
    private final static String TAG = CmdSettingHandler.class.getSimpleName();

    /**
     * Holds canbus types across successive factory command 41 packets until the packet that
     * publishes them; it is cleared when a sequence starts and again after publishing.
     */
    List<Integer> mCanbusType = new ArrayList<Integer>();
    
    /**
     * Registering sources 73, 75 and 80 with mMCH is what routes those messages to onHandleCmd;
     * any other source reaching it falls through and returns false.
     */
    public CmdSettingHandler(McuCmdHandler mch, int id) {
        super(mch, id);
        mMCH.register(73, this);  // 设置类
        mMCH.register(75, this);  //系统设置类
        mMCH.register(80, this);  //工厂设置类
    }

    @Override
    public boolean onHandleCmd(int src, int cmd, ByteBufferWrapper data) {
        // The two leading bytes are skipped so that every per-source handler starts reading at the
        // first payload byte, which they take as dataLen.
        data.seek(2);

        switch(src) {
            case 80: {
                return onHandleSetFactoryCmd(src, cmd, data);
            }
                
            case 75: {
                return onHandleSetSysCmd(src, cmd, data);
            }
                
            case 73: {
                return onHandleSetAudioCmd(src, cmd, data);
            }
        }

        return false;
    }
    
    public boolean onHandleSetAudioCmd(int sourCmd, int tagCmd, ByteBufferWrapper data) {
        // Despite its name, dataLen is the stored setting value for most commands here; only
        // command 83 uses it as a byte count.
        final int dataLen = data.getByteAsInt(0);
        byte[] valByte;
        boolean ret = true;
        String init;
        switch(tagCmd) {
            case 23: {
                mDataManager.setInt("data.set.audio.front_back", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 24: {
                mDataManager.setInt("data.set.audio.left_right", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 17: {
                mDataManager.setInt("data.set.audio.eq_bass", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 19: {
                mDataManager.setInt("data.set.audio.eq_treb", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 16: {
                // The reason passed to DataManager comes from the byte after the value: 1 marks a
                // user change, anything else marks an init report, and FLAG_FORCE_NOTIFY is passed
                // even if the value is unchanged.
                init = data.getByteAsInt(0) == 1 ? DataManager.VALUE_REASON_MCU_USER : DataManager.VALUE_REASON_MCU_INIT;
                mDataManager.setInt("data.set.audio.eq", dataLen, 
                    DataManager.FLAG_FORCE_NOTIFY, init);
                break;
            }

            case 80: {
                mDataManager.setInt("data.set.audio.dsp_type", dataLen, 
                    0, DataManager.VALUE_REASON_MCU);

                // At least three bytes must remain before the length and maximum bytes are read;
                // if the following array is shorter than the stated length, the maximum is still
                // stored but the array is skipped.
                if (data.remaining() > 2) {
                    int dspEqValueLen = data.getByteAsInt();
                    int dspEqValueMax = data.getByteAsInt();

                    //LogUp: data.set.audio.dsp_eq_value_max
                    mDataManager.setInt("data.set.audio.dsp_eq_value_max", 
                        dspEqValueMax, 0, DataManager.VALUE_REASON_MCU);

                    if (data.remaining() >= dspEqValueLen) {
                        valByte = data.getByteArray(dspEqValueLen);
                        
                        //LogUp: data.set.audio.dsp_eq_value
                        mDataManager.setByteArray("data.set.audio.dsp_eq_value", 
                            valByte, 0, DataManager.VALUE_REASON_MCU);
                    }
                }
                break;
            }

            case 82: {
                init = data.getByteAsInt(0) == 1 ? DataManager.VALUE_REASON_MCU_USER : DataManager.VALUE_REASON_MCU_INIT;
                mDataManager.setInt("data.set.audio.dsp_eq_type", dataLen, 
                    DataManager.FLAG_FORCE_NOTIFY, init);
                break;
            }

            case 83: {
                // Returning false here reports the command as unhandled, unlike the factory
                // commands that skip storing but still return true.
                if (isMcuDataNoInit()) return false;

                if (data.remaining() >= 1) {
                    int gainValue_valMax = data.getByteAsInt();

                    //LogUp: data.factory.audio.sound_gain_max_value
                    mDataManager.setInt("data.factory.audio.sound_gain_max_value", 
                        gainValue_valMax, 0, DataManager.VALUE_REASON_MCU);

                    // Here dataLen is the number of gain bytes. For example, a value of 4 with 5
                    // bytes remaining after the maximum stores those 4 bytes; with 3 remaining,
                    // only the maximum is stored.
                    if (data.remaining() >= dataLen) {
                        valByte = data.getByteArray(dataLen);

                        //LogUp: data.factory.audio.sound_gain
                        mDataManager.setByteArray("data.factory.audio.sound_gain", 
                            valByte, 0, DataManager.VALUE_REASON_MCU);
                    }
                }
                break;
            }

            default: {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public boolean onHandleSetSysCmd(int sourCmd, int tagCmd, ByteBufferWrapper data) {
        final int dataLen = data.getByteAsInt(0);
        boolean ret = true;
        switch(tagCmd) {
            case 30: {
                // The value selects the message form: 1 carries a single learned key, 2 carries a
                // full key table, and any other value is accepted without action.
                if(dataLen == 1){
                    Bundle bundle = new Bundle();
                    // The two following bytes are packed into one key value with the upper two
                    // arguments set to zero.
                    bundle.putInt("Key", NumberUtils.makeIntByByte(data.getByteAsInt(), data.getByteAsInt(), 0, 0));
                    onMcuRequest("data.factory.panel_study",dataLen,bundle);
                }else if(dataLen == 2){
                    onMCUSendPanelKeys(data);
                }
                break;
            }
            case 29: {
                if(dataLen == 1){
                    Bundle bundle = new Bundle();
                    int keyInfoId = data.getByteAsInt();
                    int keyInfoLen = data.getByteAsInt();
                    // The array holds id, length, then keyInfoLen bytes. For example, id 7 and
                    // length 3 give a 5-element array [7, 3, b0, b1, b2].
                    int[] keyInfo = new int[keyInfoLen+2];
                    keyInfo[0] = keyInfoId;
                    keyInfo[1] = keyInfoLen;

                    for (int i = 2; i < keyInfo.length; ++i) {
                        keyInfo[i] = data.getByteAsInt();
                    }

                    bundle.putIntArray("keyInfo",keyInfo);
                    onMcuRequest("request.set.wheel_info",dataLen,bundle);
                }else if(dataLen == 2){
                    onMCUSendWheelInfos(data);
                }
                break;
            }
            case 31: {
                // The four info bytes are read in order after the value, and the value itself is
                // also sent in the bundle under "info".
                int info1 = data.getByteAsInt(0);
                int info2 = data.getByteAsInt(0);
                int info3 = data.getByteAsInt(0);
                int info4 = data.getByteAsInt(0);
                Bundle bundle = new Bundle();
                bundle.putInt("info",dataLen);
                bundle.putInt("info1",info1);
                bundle.putInt("info2",info2);
                bundle.putInt("info3",info3);
                bundle.putInt("info4",info4);
                onMcuRequest("data.set.system.wheel_info1",dataLen,bundle);
                break;
            }
            case 37: {
                // These three system settings are refused, with a false return, until MCU data is
                // initialised; the other system commands store unconditionally.
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.set.system.backcar_mute", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 34: {
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.set.system.break_warning", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 20: { //help:1 0自动开机音量关闭 1自动开机音量开
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.set.system.vol_memory_enable", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 21: { //默认音量大小
                mDataManager.setInt("data.set.system.vol_memory_value", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 38: { //后视输出系统开关 help:00:关闭 01：打开
                mDataManager.setInt("data.set.system.backcar_cvbs_out", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 41: { //help:收音静音 00:正常 01:静音
                mDataManager.setInt("data.factory.radio_mute_in_home", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 49: {
                mDataManager.setInt("data.factory.delay_backcar", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 32: {
                // Packs the value into the upper bits and the next byte into the lower bits. For
                // example, value 2 and byte 5 give 0x20005, which is 131077.
                int value = (dataLen << 16) | data.getByteAsInt(0);
                onMcuRequest("data.set.system.wheel_info", value, null);
                break;
            }
            default: {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Reads a wheel key table (count, per-entry length, then entry bytes) and publishes it as one
     * int array including those two header values.
     */
    private void onMCUSendWheelInfos(ByteBufferWrapper data){

        int keyType = data.getByteAsInt();
        int keyLen = data.getByteAsInt();

        // Returns early only when the count is not positive and MCU data is not yet initialised; a
        // zero count after initialisation still publishes a two-element array.
        if ((keyType <= 0) && isMcuDataNoInit()) {
            return;
        }

        // Each of the keyType entries takes keyLen + 3 bytes, plus two slots for the header. For
        // example, keyType 2 and keyLen 4 give (4 + 3) * 2 + 2 = 16 elements.
        int[] keysArray = new int[(keyLen + 3) * keyType + 2];

        keysArray[0] = keyType;
        keysArray[1] = keyLen;

        for(int i = 2; i < keysArray.length; i++){
            keysArray[i] = data.getByteAsInt();
        }

        // Builds a bracketed, comma-separated dump of the array for the debug log only; it does
        // not affect the stored value.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i=0;i<keysArray.length;i++) {
            sb.append(keysArray[i]);
            if(i!=keysArray.length-1) {
                sb.append(",");
            }
        }
        sb.append("]");

        Log.d(TAG,"onMCUSendWheelInfos: keysArray  " + sb.toString());

        // LogUP wheel info
        mDataManager.setIntArray("data.set.system.wheel_info2", keysArray, 0, DataManager.VALUE_REASON_MCU);
    }

    /**
     * Reads a count byte followed by that many getInt() values and stores them as the panel key
     * configuration.
     */
    private void onMCUSendPanelKeys(ByteBufferWrapper data) {
        int keyType = data.getByteAsInt(0);

        // Same guard as the wheel table: skips only for a non-positive count before MCU data is
        // initialised, otherwise an empty array can be stored.
        if ((keyType <= 0) && isMcuDataNoInit()) {
            return;
        }

        int[] keys = new int[keyType];

        for (int i = 0; i < keys.length; i++) {
            keys[i] = data.getInt();
        }

        // LogUP key configs
        mDataManager.setIntArray("data.factory.panel_study", keys, 0, DataManager.VALUE_REASON_MCU);
    }

    public boolean onHandleSetFactoryCmd(int sourCmd,int tagCmd, ByteBufferWrapper data) {
        // Unlike the audio and system handlers, this reads the value with the no-argument
        // getByteAsInt().
        final int dataLen = data.getByteAsInt();
        boolean ret = true;
        switch(tagCmd) {
            case 35: {
                mDataManager.setInt("data.factory.auto_power_on", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 38: {
                // Commands that return false here report themselves as unhandled before
                // initialisation; the later commands that test !isMcuDataNoInit() just skip
                // storing and still return true.
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.factory.radio_auto_antenna", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 23: {
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.factory.power_amplifier", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 21: {
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.factory.coder_type", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 19: {
                if (isMcuDataNoInit()) return false;
                mDataManager.setInt("data.factory.tv_type", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 18: {
                if (isMcuDataNoInit()) return false;
                // RadioCore is told first, with any nonzero value meaning enabled, and then the
                // value is stored.
                RadioCore.getInstance().onMcuRdsEnable(dataLen != 0);
                mDataManager.setInt("data.factory.rds_enable", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 17: {
                // accepted without any action
                break;
            }
            case 16: {
                if (isMcuDataNoInit()) return false;
                RadioCore.getInstance().onMcuRadioArea(dataLen);
                mDataManager.setInt("data.factory.radio_area", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 47: {
                if (!isMcuDataNoInit()) {
                    mDataManager.setInt("data.factory.dab_uart_audio_channel", dataLen, 0, DataManager.VALUE_REASON_MCU);
                }
                break;
            }
            case 128: {
                if (!isMcuDataNoInit()) {
                    mDataManager.setInt("data.factory.canbus.has_right_view", dataLen, 0, DataManager.VALUE_REASON_MCU);
                }
                break;
            }
            case 22: {
                mDataManager.setInt("data.factory.bt_mute", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 24: {
                // Rewinding and seeking back to offset 2 undoes the dataLen read, so the car type
                // is read as a short starting from that same byte.
                data.rewind();
                data.seek(2);
                // 车型
                int carType = data.getShortAsInt(0);
                // The count byte gives how many short canbus types follow; the list is stored
                // before the car type.
                int length = data.getByteAsInt(0);
                int[] canbusTypes = new int[length];
                for(int i = 0 ;i < length;i++){
                    canbusTypes[i] = data.getShortAsInt();
                }
                mDataManager.setIntArray("info.factory.canbus_type_info", canbusTypes, 0, DataManager.VALUE_REASON_MCU);
                mDataManager.setInt("data.factory.canbus.canbus_type", carType, 0, DataManager.VALUE_REASON_MCU);
                break;
            }
            case 41: {
                data.rewind();
                data.seek(2);
                // 车型
                int carType = data.getShortAsInt(0);
                int channel = data.getByteAsInt(0);
                int start = data.getByteAsInt(0);
                int length = data.getByteAsInt(0);
                // A packet with start 1 begins a new sequence and drops any partial list left from
                // an earlier, incomplete one.
                if(start == 1){
                    mCanbusType.clear();
                }
                for(int i = 0 ;i < length;i++){
                    mCanbusType.add(data.getShortAsInt());
                }
                // The list is published only when start equals channel. For example, with channel
                // 3, packets with start 1, 2 and 3 each append their types, and the third
                // publishes all of them with the car type from that last packet.
                if(channel == start){
                    int[] canbusTypes = new int[mCanbusType.size()];
                    for(int i = 0;i<mCanbusType.size();i++){
                        canbusTypes[i] = mCanbusType.get(i);
                    }
                    mDataManager.setIntArray("info.factory.canbus_type_info", canbusTypes, 0, DataManager.VALUE_REASON_MCU);
                    mDataManager. setInt("data.factory.canbus.canbus_type", carType, 0, DataManager.VALUE_REASON_MCU);
                    // Clearing after publishing means a later packet that skips start 1 still
                    // begins from an empty list.
                    mCanbusType.clear();

                }

                break;
            }
            case 39: {
                data.rewind();
                data.seek(2);
                // The rewind makes the value byte read here the same byte taken as dataLen; the
                // maximum byte follows it.
                int tftVconValue = data.getByteAsInt();
                int tftVconValueMax = data.getByteAsInt();

                //LogUp: data.factory.tft_vcon
                mDataManager.setInt("data.factory.tft_vcon", 
                    tftVconValue, 0, DataManager.VALUE_REASON_MCU);

                //LogUp: data.factory.tft_vcon_max_value
                mDataManager.setInt("data.factory.tft_vcon_max_value", 
                    tftVconValueMax, 0, DataManager.VALUE_REASON_MCU);
                
                break;
            }
            case 129: {
                mDataManager.setInt("data.factory.car_camera_type", dataLen, 0, DataManager.VALUE_REASON_MCU);
                break;
            }

            case 43: {
                if (!isMcuDataNoInit()) {
                    mDataManager.setInt("data.factory.audio.bu37033_eq_band_number", dataLen, 0, DataManager.VALUE_REASON_MCU);
                }
                break;
            }
            case 45: {
                if (!isMcuDataNoInit()) {
                    // Any nonzero value is stored as true.
                    mDataManager.setBoolean("data.factory.bplus_off_memory", dataLen != 0, 0, DataManager.VALUE_REASON_MCU);
                }
                break;
            }

            default: {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Accepts any command without reading data.
     */
    public boolean onHandleSetOtherCmd(int sourCmd,int tagCmd, ByteBufferWrapper data) {
        return true;
    }
}
