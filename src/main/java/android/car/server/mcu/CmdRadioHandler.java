/*
 * Decodes radio messages that the MCU sends for module 48 and turns them into radio state updates.
 * onHandleCmd moves the buffer past the command and length bytes, then routes each command code to
 * one of two decoders. RadioV1 writes its fields into the RadioDataV1 object it gets from
 * RadioCore, then publishes them through mDataManager keys and RadioCore callbacks. RadioV2 keeps
 * no state: most of its handlers call mcuSendV2Data on RadioCore and then forward the decoded
 * values, while the PS-with-frequency and RDS text messages go straight to mDataManager. Every
 * decoder reads its fields in a fixed order from the current buffer position, so the order of the
 * reads must match the message layout.
 */
package android.car.server.mcu;

import android.car.app.AppDefine;
import android.car.base.BundleParcel;
import android.car.radio.RadioDefine;
import android.car.server.CarServiceMain;
import android.car.server.callback.CallbackManager;
import android.car.server.config.DebugConfig;
import android.car.server.data.DataManager;
import android.car.server.eventhub.EventSender;
import android.car.server.mcu.handler.CmdHandler;
import android.car.server.radio.RadioCore;
import android.car.utils.ByteBufferWrapper;
import android.car.utils.NumberUtils;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Radio command handler for one MCU module; returns true for codes it consumes and false for any
 * other code.
 */
public class CmdRadioHandler extends CmdHandler {

    private static final String TAG = "Car-CmdRadioHandler";

    private final CallbackManager mCallbackManager;
    /**
     * Both decoders are built while the handler's fields are initialised, and RadioV1's
     * constructor calls RadioCore.getInstance(), so RadioCore must be usable before this handler
     * is constructed.
     */
    private RadioV1 mRadioV1 = new RadioV1();
    private RadioV2 mRadioV2 = new RadioV2();

    public CmdRadioHandler(McuCmdHandler h, int supportMcuVersion) {
        super(h, supportMcuVersion);
        mCallbackManager = CarServiceMain.getCallbackManager();

        // Registration comes after super(...) because mMCH is only set there; it makes the MCU
        // dispatcher route module 48 messages to onHandleCmd.
        mMCH.register(48, this);
    }

    @Override
    public boolean onHandleCmd(int module, int cmd, ByteBufferWrapper buf) {
        // Every decoder below relies on this position, so its first read is the first payload
        // byte.
        buf.seek(2);    // Jump command and length.
        // True when at least one payload byte remains; only command 1 uses it, to choose between
        // the sent state and a default.
        boolean hasExtraState = buf.testLen(1);
        switch (cmd) {
            case 1:
                // A payload of [02] reports mode 2, and an empty payload reports mode 1.
                sendMcuAppModeChangedV0(AppDefine.APP_ID_Radio, hasExtraState ? buf.getByteAsInt() : 1);
                break;
            // Commands 2 and 11 are consumed without any action, and the true result keeps them
            // from being treated as unknown.
            case 2:
                break;
            case 11:
                break;
            case 15:
                EventSender.sendCannotEnterApp(AppDefine.APP_ID_Radio, buf.getByteAsInt(0));
                break;
            case 3:
                mRadioV1.handleBaseInfo(buf);
                break;
            case 4:
                mRadioV1.handleSubFreq(buf);
                break;
            case 5:
                mRadioV1.handleRdsFlag(buf);
                break;
            case 6:
                mRadioV1.handleRdsPs(buf);
                break;
            case 7:
                mRadioV1.handleRecvPtyIndex(buf);
                break;
            case 8:
                mRadioV1.handleSelPtyIndex(buf);
                break;
            case 9:
                mRadioV1.handleFreqRange(buf);
                break;
            case 129:
                // Command 129 reads no payload and always reports mode 3.
                sendMcuAppModeChangedV0(AppDefine.APP_ID_Radio, 3);
                break;
            case 130:
                mRadioV2.handlerPsState(buf);
                break;
            case 131:
                mRadioV2.handleRdsPsName(buf);
                break;
            case 17:
                mRadioV2.handleBandRangeInfo(buf);
                break;
            case 18:
                // Commands 18 and 19 share one decoder and differ only in the seek argument: false
                // for 18, true for 19.
                mRadioV2.handleMainFreqInfo(false, buf);
                break;
            case 19:
                mRadioV2.handleMainFreqInfo(true, buf);
                break;
            case 22:
                mRadioV2.handleFmFlag(buf);
                break;
            case 20:
                mRadioV2.handleRdsFlag(buf);
                break;
            case 21:
                mRadioV2.handleRdsPs(buf);
                break;
            case 23:
                mRadioV2.handleNewRdsPs(buf);
                break;
            case 24:
                mRadioV2.handleRdsText(buf);
                break;
            // Unknown codes return false, so the caller can tell that this handler did not consume
            // the message.
            default:
                return false;
        }
        return true;
    }

    /**
     * Older protocol decoder: it writes into the shared RadioDataV1 instance held by RadioCore, so
     * every field set here is visible through that object as well as through the published keys.
     */
    private class RadioV1 {

        /**
         * V1 band codes 0 to 5, which transV1BandToV2 converts into a band type and an index
         * within that type.
         */
        private final static int V1_BAND_FM1 = 0;
        private final static int V1_BAND_FM2 = 1;
        private final static int V1_BAND_FM3 = 2;
        private final static int V1_BAND_OIRT = 3;
        private final static int V1_BAND_AM1 = 4;
        private final static int V1_BAND_AM2 = 5;

        private final RadioDefine.RadioDataV1 mRadioData;

        RadioV1() {
            mRadioData = RadioCore.getInstance().getRadioDataV1();
        }

        /**
         * Payload layout is 6 bytes: band code, selected position, 16-bit main frequency, seek
         * state, then a flag byte.
         */
        void handleBaseInfo(ByteBufferWrapper buf) {
            int bandV1 = buf.getByteAsInt();
            int curPos = buf.getByteAsInt();
            int mainFreq = buf.getShortAsInt();
            int seekState = buf.getByteAsInt();
            int flag = buf.getByteAsInt();

            int[] ret = transV1BandToV2(bandV1);
            onRadioBaseInfo(ret[0], ret[1], curPos, mainFreq, seekState, flag);
        }

        void handleSubFreq(ByteBufferWrapper buf) {
            // Reads six consecutive 16-bit frequencies (12 bytes) in slot order.
            int[] subFreq = new int[6];
            subFreq[0] = buf.getShortAsInt();
            subFreq[1] = buf.getShortAsInt();
            subFreq[2] = buf.getShortAsInt();
            subFreq[3] = buf.getShortAsInt();
            subFreq[4] = buf.getShortAsInt();
            subFreq[5] = buf.getShortAsInt();
            onRadioSubFreq(subFreq);
        }

        void onRadioBaseInfo(int bandType, int bandIndex, int curPos, int mainFreq, int seekState, int flag) {
            if (DebugConfig.MCU_DEBUG) {
                Log.d(TAG, "onRadioBaseInfo bandType=" + bandType
                        + ", bandIndex=" + bandIndex
                        + ", curPos=" + curPos
                        + ", mainFreq=" + mainFreq
                        + ", seekState=" + seekState
                        + ", flag=" + flag);
            }
            // The main frequency fields are set first because toInt and the sub-list comparison
            // below both read them.
            mRadioData.mainFreq.bandType = bandType;
            mRadioData.mainFreq.bandIndex = bandIndex;
            mRadioData.mainFreq.freq = mainFreq;
            mRadioData.selectPos = curPos;
            mRadioData.seekState = seekState;

            // Flag bits are bit 0 stereo on, bit 1 stereo signal and bit 2 local on; for example,
            // flag 5 (binary 101) gives stOn true, stSignal false and locOn true.
            mRadioData.stOn = NumberUtils.testBit(flag, 0);
            mRadioData.locOn = NumberUtils.testBit(flag, 2);
            mRadioData.stSignal = NumberUtils.testBit(flag, 1);

            boolean changeSubFreqList = false;
            // Only positions 1 to 6 map onto subFreqList, at index curPos - 1; any other position
            // leaves the list untouched.
            if (curPos >= 1 && curPos <= 6) {
                RadioDefine.FreqInfo freqInfo = mRadioData.subFreqList[curPos - 1];
                // A slot is rewritten only when it is on the same band type and index but holds a
                // different frequency; for example, slot 3 on band 0/0 holding 8750 with main 8800
                // on 0/0 becomes 8800 and the list is republished.
                if (freqInfo.freq == mainFreq
                        ||freqInfo.bandType != bandType
                        || freqInfo.bandIndex != bandIndex) {
                    // Sub-freq is not change.
                } else {
                    changeSubFreqList = true;
                    mRadioData.subFreqList[curPos - 1].freq = mainFreq;
                }
            }

            // The composite value is derived from all the mainFreq fields set above, so it changes
            // when the band changes even if the frequency does not.
            int v2Freq = mRadioData.mainFreq.toInt();

            // 1. Update composite frequency and select position.
            mDataManager.setInt("data.radio.composite_main_freq", v2Freq, 0, DataManager.VALUE_REASON_MCU);
            mDataManager.setInt("state.radio.curr_select_pos", mRadioData.selectPos, 0, DataManager.VALUE_REASON_MCU);

            // 2. Notify signal status changed.
            RadioCore.getInstance().onMcuFmFlag(mRadioData.stOn, mRadioData.locOn, mRadioData.stSignal);

            // 3. Update other info
            mDataManager.setInt("state.radio.seek_state", mRadioData.seekState, 0, DataManager.VALUE_REASON_MCU);

            mDataManager.setInt("state.radio.curr_select_pos", mRadioData.selectPos, 0, DataManager.VALUE_REASON_MCU);

            // The sub-frequency list is republished only when a slot actually changed, which
            // avoids redundant list notifications on every base-info message.
            if (changeSubFreqList) {
                Bundle b = BundleParcel.setArrayToBundle(mRadioData.subFreqList);
                mDataManager.setBundle("state.radio.curr_sub_freq_list", b, 0, DataManager.VALUE_REASON_MCU);
            }
        }

        /**
         * Overwrites every slot and stamps each one with the main band type and index last set by
         * onRadioBaseInfo, so a sub-frequency message tags its slots with whatever band that
         * earlier message left.
         */
        void onRadioSubFreq(int[] subFreq) {
            for (int i = 0; i < mRadioData.subFreqList.length; i++) {
                mRadioData.subFreqList[i].freq = subFreq[i];
                mRadioData.subFreqList[i].bandType = mRadioData.mainFreq.bandType;
                mRadioData.subFreqList[i].bandIndex = mRadioData.mainFreq.bandIndex;
            }

            Bundle b = BundleParcel.setArrayToBundle(mRadioData.subFreqList);
            mDataManager.setBundle("state.radio.curr_sub_freq_list", b, 0, DataManager.VALUE_REASON_MCU);
        }

        /**
         * The range is tagged with the current main band type; the step is stored as sent, with no
         * FM scaling, unlike the V2 band range decoder.
         */
        void onRadioFreqRange(int freqStep, int freqMin, int freqMax) {
            mRadioData.range.band = mRadioData.mainFreq.bandType;
            mRadioData.range.step = freqStep;
            mRadioData.range.freqMin = freqMin;
            mRadioData.range.freqMax = freqMax;

            Log.i(TAG, "onRadioFreqRange: freqStep=" + freqStep);
            Log.i(TAG, "onRadioFreqRange: freqMin=" + freqMin);
            Log.i(TAG, "onRadioFreqRange: freqMax=" + freqMax);

            Bundle bundle = new Bundle();
            mRadioData.range.toBundle(bundle);

            mDataManager.setBundle("state.radio.curr_freq_range", bundle, 0, DataManager.VALUE_REASON_MCU);
        }

        /**
         * Payload layout is 5 bytes: a step byte followed by 16-bit minimum and maximum
         * frequencies.
         */
        void handleFreqRange(ByteBufferWrapper buf) {
            int freqStep = buf.getByteAsInt();
            int freqMin = buf.getShortAsInt();
            int freqMax = buf.getShortAsInt();

            onRadioFreqRange(freqStep, freqMin, freqMax);

            Log.i(TAG, "handleFreqRange: freqStep=" + freqStep
                    + ", freqMin=" + freqMin
                    + ", freqMax=" + freqMax);
        }

        void handleRdsFlag(ByteBufferWrapper buf) {
            onRadioRdsFlag(buf.getByteAsInt());
        }

        void handleRdsPs(ByteBufferWrapper buf) {
            onRadioRdsPs(buf.getString());
        }

        void handleRecvPtyIndex(ByteBufferWrapper buf) {
            onRadioCurrentPtyIndex(buf.getByteAsInt());
        }

        void handleSelPtyIndex(ByteBufferWrapper buf) {
            onRadioSelectPtyIndex(buf.getByteAsInt());
        }

        /**
         * RDS flag bits 0 to 6 map to AF on, TA on, PTY on, AF signal, TA signal, TP signal and
         * PTY signal, in that order.
         */
        void onRadioRdsFlag(int rdsFlag) {
            mRadioData.afOn = NumberUtils.testBit(rdsFlag, 0);
            mRadioData.taOn = NumberUtils.testBit(rdsFlag, 1);
            mRadioData.ptyOn = NumberUtils.testBit(rdsFlag, 2);
            mRadioData.afSignal = NumberUtils.testBit(rdsFlag, 3);
            mRadioData.taSignal = NumberUtils.testBit(rdsFlag, 4);
            mRadioData.tpSignal = NumberUtils.testBit(rdsFlag, 5);
            mRadioData.ptySignal = NumberUtils.testBit(rdsFlag, 6);

            // The TA float state is true only when TA is enabled and a TA signal is present; for
            // example, rdsFlag 0x12 sets bits 1 and 4, which gives true.
            RadioCore.getInstance().onTaFloatState(mRadioData.taOn && mRadioData.taSignal);

            RadioCore.getInstance().onMcuRdsFlag(mRadioData.afOn,
                    mRadioData.taOn,
                    mRadioData.ptyOn,
                    mRadioData.afSignal,
                    mRadioData.taSignal,
                    mRadioData.tpSignal,
                    mRadioData.ptySignal
            );
        }

        /**
         * The text is cached in the shared data before being forwarded, so readers of RadioDataV1
         * see the same value RadioCore was given.
         */
        void onRadioRdsPs(String psText) {
            mRadioData.psText = psText;
            RadioCore.getInstance().onMcuRdsPsText(mRadioData.psText);
        }

        /**
         * The received PTY index is published under a state key, while the selected index below
         * goes under a data key.
         */
        void onRadioCurrentPtyIndex(int ptyIndex) {
            mRadioData.ptyRecvIndex = ptyIndex;
            mDataManager.setInt("state.radio.pty_recv_index", ptyIndex, 0, DataManager.VALUE_REASON_MCU);
        }

        void onRadioSelectPtyIndex(int ptyIndex) {
            mRadioData.ptySelIndex = ptyIndex;
            mDataManager.setInt("data.radio.pty_sel_index", ptyIndex, 0, DataManager.VALUE_REASON_MCU);
        }

        /**
         * Codes 0 to 2 become type 0 with index 0 to 2, codes 4 and 5 become type 2 with index 0
         * or 1, and code 3 becomes type 1 with index 0. Any other code falls through to type 0
         * with index 0; for example, code 5 gives {2, 1}.
         */
        private int[] transV1BandToV2(int v1Band) {
            int bandType = 0;
            int bandIndex = 0;
            switch (v1Band) {
                case V1_BAND_FM1:
                case V1_BAND_FM2:
                case V1_BAND_FM3:
                    bandType = 0;
                    bandIndex = v1Band - V1_BAND_FM1;
                    break;
                case V1_BAND_AM1:
                case V1_BAND_AM2:
                    bandType = 2;
                    bandIndex = v1Band - V1_BAND_AM1;
                    break;
                case V1_BAND_OIRT:
                    bandType = 1;
                    bandIndex = 0;
                    break;
            }
            return new int[]{ bandType, bandIndex };
        }
    }

    /**
     * Newer protocol decoder; most handlers call mcuSendV2Data before the specific RadioCore
     * callback, so RadioCore is signalled that V2 data is arriving before it receives the values.
     */
    private class RadioV2 {

        /**
         * The total is read first, then the index with the argument 0, and both go to
         * onMcuPtyIndex.
         */
        private void handleRdsPsName(ByteBufferWrapper buf) {
            int total = buf.getByteAsInt();
            int index = buf.getByteAsInt(0);

            RadioCore radioCore = RadioCore.getInstance();
            radioCore.mcuSendV2Data();

            radioCore.onMcuPtyIndex(total, index);
        }

        private void handleBandRangeInfo(ByteBufferWrapper buf) {
            // Each band entry is 6 bytes (type, step, 16-bit min, 16-bit max), so a count of 2
            // consumes 12 more bytes; the list is presized to that count.
            int bandNum = buf.getByteAsInt(0);
            if (DebugConfig.MCU_DEBUG) {
                Log.i(TAG, "handleBandRangeInfo: bandCount=" + bandNum);
            }
            ArrayList<RadioDefine.FreqRange> list = new ArrayList<>(bandNum);
            for (int i = 0; i < bandNum; i++) {
                int bandType = buf.getByteAsInt();
                int freqStep = buf.getByteAsInt();
                int freqMin = buf.getShortAsInt();
                int freqMax = buf.getShortAsInt();
                if (RadioDefine.isFmBand(bandType)) {
                    // Integer division: a sent step of 10 becomes 1, and any step below 10 becomes
                    // 0.
                    freqStep /= 10; // FM step is scaled down by 10.
                }
                list.add(new RadioDefine.FreqRange(bandType, freqStep, freqMin, freqMax));
            }

            RadioCore radioCore = RadioCore.getInstance();
            radioCore.mcuSendV2Data();

            radioCore.onMcuRangeInfo(list);
        }

        private void handleMainFreqInfo(boolean seek, ByteBufferWrapper buf) {
            // Layout: band type byte, 16-bit frequency, band index byte, then an FM flag byte read
            // with false as its argument.
            int bandType = buf.getByteAsInt();
            int frequency = buf.getShortAsInt();
            int bandIndex = buf.getByteAsInt();
            boolean fm = buf.getByteAsBoolean(false);

            RadioCore radioCore = RadioCore.getInstance();
            radioCore.mcuSendV2Data();

            radioCore.onMcuMainFreqInfo(seek, bandType, frequency, bandIndex, fm);
        }

        private void handleFmFlag(ByteBufferWrapper buf) {
            // Bits are 0 stereo on, 1 stereo sound and 2 local on; note that the callback takes
            // locOn before stSound.
            int fmFlag = buf.getByteAsInt();
            boolean stOn = NumberUtils.testBit(fmFlag, 0);
            boolean stSound = NumberUtils.testBit(fmFlag, 1);
            boolean locOn = NumberUtils.testBit(fmFlag, 2);

            RadioCore radioCore = RadioCore.getInstance();
            radioCore.mcuSendV2Data();

            radioCore.onMcuFmFlag(stOn, locOn, stSound);
        }

        private void handleRdsFlag(ByteBufferWrapper buf) {
            // Uses the same bit layout as the V1 RDS flag, but unlike V1 it does not update the TA
            // float state here.
            int rdsFlag = buf.getByteAsInt();
            boolean af = NumberUtils.testBit(rdsFlag, 0);
            boolean ta = NumberUtils.testBit(rdsFlag, 1);
            boolean pty = NumberUtils.testBit(rdsFlag, 2);
            boolean afSignal = NumberUtils.testBit(rdsFlag, 3);
            boolean taSignal = NumberUtils.testBit(rdsFlag, 4);
            boolean tpSignal = NumberUtils.testBit(rdsFlag, 5);
            boolean ptySignal = NumberUtils.testBit(rdsFlag, 6);

            RadioCore radioCore = RadioCore.getInstance();
            radioCore.mcuSendV2Data();

            radioCore.onMcuRdsFlag(af, ta, pty, afSignal, taSignal, tpSignal, ptySignal);
        }

        private void handleRdsPs(ByteBufferWrapper buf) {
            String psText = buf.getString();
            RadioCore radioCore = RadioCore.getInstance();
            radioCore.mcuSendV2Data();

            radioCore.onMcuRdsPsText(psText);
        }

        private void handlerPsState(ByteBufferWrapper buf) {
            // A single byte read as a boolean carries the PS on/off state.
            boolean on = buf.getByteAsBoolean();
            RadioCore radioCore = RadioCore.getInstance();
            radioCore.mcuSendV2Data();

            radioCore.onMcuPsState(on);
        }

        /**
         * Reads a 16-bit frequency and then a fixed 8-byte PS string, and publishes them together
         * under the keys "freq" and "arg_string" without going through RadioCore.
         */
        private void handleNewRdsPs(ByteBufferWrapper buf) {
            int freq = buf.getShortAsInt();
            String psText = buf.getString(8);

            Bundle bundle = new Bundle();
            bundle.putInt("freq", freq);
            bundle.putString("arg_string", psText);

            mDataManager.setBundle("state.radio.rds_ps_info", bundle, 0, DataManager.VALUE_REASON_MCU);
        }

        private void handleRdsText(ByteBufferWrapper buf) {
            // The text is length-prefixed: one length byte and then that many bytes, so a length
            // byte of 5 reads a 5-byte string.
            String text = buf.getString(buf.getByteAsInt());
            mDataManager.setString("state.radio.rds_text", text, 0, DataManager.VALUE_REASON_MCU);
        }
    }
}
