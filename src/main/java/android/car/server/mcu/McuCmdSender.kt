/*
 * Turns typed requests for time, power and sleep, source switching, audio, radio, Bluetooth,
 * video, ID3 playback, factory settings, CAN bus and IR data into numeric command sequences. Each
 * sequence goes to the inherited sendCmd, or to sendCmdByArray for the panel key table. Related
 * methods share their leading values and differ only in a sub-value or flag that follows. Values
 * wider than one byte are split either with masks and shifts or with NumberUtils.getByteValue.
 * Arrays are assembled into a buffer and spread into one call. The class keeps no state of its
 * own, so calls may come in any order.
 */
package android.car.server.mcu

import android.car.app.AppDefine
import android.car.server.define.McuMode
import android.car.utils.ByteBufferWrapper
import android.car.utils.NumberUtils
import android.util.Log

/**
 * Declares no fields of its own. The McuCore is handed to AbstractMcuCmdSender, whose sendCmd and
 * sendCmdByArray carry every sequence built here.
 */
class McuCmdSender(private val mMcuCore: McuCore) : AbstractMcuCmdSender(mMcuCore) {
    init {
        Log.e(TAG, "Constructor...")
    }

    /**
     * 主机向MCU发送底板时间(年、月、日、时、分、秒)
     *
     * @param year   年, 以高低两个字节发送
     * @param month  月[1,12]
     * @param day    日[1,31]
     * @param hour   时[0,23]
     * @param minute 分[0，59]
     * @param second 秒[0,59]
     */
    override fun setDataTime(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int,
    ) {
        // For year 2024 (0x07E8) the first two values after 0x05 are 0x07 and 0xE8. Every other
        // field keeps only its low 8 bits.
        sendCmd(
            0x05,
            (year and 0xFF00) shr 8,
            year and 0xff,
            month and 0xff,
            day and 0xff,
            hour and 0xff,
            minute and 0xff,
            second and 0xff,
        )
    }

    /**
     * 时间显示模式。
     *
     * @param is24mode （状态）： 0（12小时制），1（24小时制）
     */
    override fun setTimeShowMode(is24mode: Boolean) {
        sendCmd(0x4C, 0x10, if (is24mode) 1 else 0)
    }

    override fun armOk() {
        sendCmd(0x01, 0x03)
    }

    override fun armOff() {
        // Uses the same two leading values as armSleepWithMode, but sends the single value 0x01
        // after them and none of the timeout fields.
        sendCmd(0x01, 0x0D, 0x01)
    }

    /**
     * Layout after 0x01 0x0D: mode, then sleepMaxTimeMinute as two bytes (high first), then
     * sleepHwOffTimeoutSecond as two bytes. Next comes only the low byte of
     * sleepAccOnSwArmOkTimeoutSecond, then armErrorWakeupTimeAsNormal as two bytes, then four zero
     * bytes. For example, sleepMaxTimeMinute 300 becomes 0x01, 0x2C, while an ACC timeout of 300
     * would lose its high byte and send 0x2C.
     */
    override fun armSleepWithMode(
        mode: Int,
        sleepMaxTimeMinute: Int,
        sleepHwOffTimeoutSecond: Int,
        sleepAccOnSwArmOkTimeoutSecond: Int,
        armErrorWakeupTimeAsNormal: Int,
    ) {
        sendCmd(
            0x01,
            0x0D,
            mode,
            sleepMaxTimeMinute shr 8 and 0xFF,
            sleepMaxTimeMinute and 0xFF,
            sleepHwOffTimeoutSecond shr 8 and 0xFF,
            sleepHwOffTimeoutSecond and 0xFF,
            sleepAccOnSwArmOkTimeoutSecond and 0xFF,
            armErrorWakeupTimeAsNormal shr 8 and 0xFF,
            armErrorWakeupTimeAsNormal and 0xFF,
            0x00,
            0x00,
            0x00,
            0x00,
        )
    }

    /**
     * Same sequence as armSleepWithMode, with the mode fixed at 0x02.
     */
    override fun armSleep(
        sleepMaxTimeMinute: Int,
        sleepHwOffTimeoutSecond: Int,
        sleepAccOnSwArmOkTimeoutSecond: Int,
        armErrorWakeupTimeAsNormal: Int,
    ) {
        return armSleepWithMode(
            0x02,
            sleepMaxTimeMinute,
            sleepHwOffTimeoutSecond,
            sleepAccOnSwArmOkTimeoutSecond,
            armErrorWakeupTimeAsNormal,
        )
    }

    /**
     * Same sequence as armSleepWithMode, with the mode fixed at 0x03. This is the only difference
     * from armSleep.
     */
    override fun armNetSleep(
        sleepMaxTimeMinute: Int,
        sleepHwOffTimeoutSecond: Int,
        sleepAccOnSwArmOkTimeoutSecond: Int,
        armErrorWakeupTimeAsNormal: Int,
    ) {
        return armSleepWithMode(
            0x03,
            sleepMaxTimeMinute,
            sleepHwOffTimeoutSecond,
            sleepAccOnSwArmOkTimeoutSecond,
            armErrorWakeupTimeAsNormal,
        )
    }

    override fun heartBeat(enable: Boolean) {
        sendCmd(0x01, 0x04, if (enable) 1 else 0)
    }

    override fun notifyArmUI(mcuAppID: Int) {
        sendCmd(0x01, 0x06, mcuAppID, 0x00)
    }

    override fun notifyEnterMode(isInVideo: Boolean, mcuAppID: Int) {
        // The flag is inverted: isInVideo true sends 0 and false sends 1. The app id and a
        // trailing 0x00 follow.
        sendCmd(0x01, 0x08, if (isInVideo) 0 else 1, mcuAppID, 0x00)
    }

    override fun notifyCanSwitchVideo(mcuAppID: Int) {
        sendCmd(0x01, 0x0A, mcuAppID)
    }

    override fun enterEmptySource() {
        sendCmd(0x01, 0x0B, 0x01, 0x00)
    }

    override fun enterThirdSource(appId: Int) {
        // IDs that AppDefine.isThirdSource rejects are only logged; nothing is sent to the MCU.
        if (!AppDefine.isThirdSource(appId)) {
            Log.e(TAG, "enterThirdSource appId error, appId=$appId")
            return
        }
        // Shares 0x01 0x0B 0x01 with enterEmptySource. The final value is the difference appId -
        // 65736 rather than the appId itself.
        sendCmd(0x01, 0x0B, 0x01, appId - 65736)
    }

    override fun setMcuTempMute(type: Int) {
        sendCmd(0x01, 0x17, type)
    }

    override fun notifyMcuArmHighTemperature(restartMinutes: Int) {
        sendCmd(0x01, 0x1B, restartMinutes)
    }

    override fun notifyMcuArmState(state: Int) {
        sendCmd(0x01, 0x1C, state)
    }

    override fun notifyMcuDisabledMode(modeList: IntArray) {
        val cmd = IntArray(3 + modeList.size)
        cmd[0] = 0x01
        cmd[1] = 0x1E
        // The count goes before the modes, so an empty list still sends 0x01, 0x1E, 0.
        cmd[2] = modeList.size
        System.arraycopy(modeList, 0, cmd, 3, modeList.size)
        sendCmd(*cmd)
    }

    /**
     * The caller splits the run time; b2, b1 and b0 are sent in that order without masking.
     */
    override fun setTotalRunTime(b2: Int, b1: Int, b0: Int) {
        sendCmd(0x01, 0x1A, b2, b1, b0)
    }

    override fun sendId3Info(
        mp3OrMp4: Int,
        isPlaying: Boolean,
        curr: Int,
        total: Int,
        currTime: Int,
        totalTime: Int,
    ) {
        // Any state other than playing is reported as 0x2, so paused and stopped are not told
        // apart.
        val state = if (isPlaying) 0x1 else 0x2
        // Seconds are split into hour, minute and second. For example, currTime 3725 gives 62
        // minutes in total, then hour 1, minute 2, second 5. The hour is additionally reduced with
        // % 0xFF.
        val currMinuteTemp = currTime / 60
        val currHour = (currMinuteTemp / 60) % 0xFF
        val currMinute = currMinuteTemp % 60
        val currSecond = currTime % 60
        val totalMinuteTemp = totalTime / 60
        val totalHour = (totalMinuteTemp / 60) % 0xFF
        val totalMinute = totalMinuteTemp % 60
        val totalSecond = totalTime % 60
        // Layout after 0x01 0x43: mp3OrMp4, then 0x01, then state. Next come curr and total, each
        // as NumberUtils.getByteValue with indexes 2, 1 and 0. Last come the current and total
        // times, each as hour, minute and second.
        sendCmd(
            0x01,
            0x43,
            mp3OrMp4,
            0x01,
            state, NumberUtils.getByteValue(curr, 2), NumberUtils.getByteValue(curr, 1), NumberUtils.getByteValue(curr, 0),
            NumberUtils.getByteValue(total, 2), NumberUtils.getByteValue(total, 1), NumberUtils.getByteValue(total, 0),
            currHour, currMinute, currSecond,
            totalHour, totalMinute, totalSecond,
        )
    }

    override fun sendId3DeviceType(mp3OrMp4: Int, type: Int) {
        // Shares 0x01 0x43 and mp3OrMp4 with sendId3Info, but uses the sub-value 0x2 in place of
        // 0x01, followed by the type and a padding 0x00.
        sendCmd(0x01, 0x43, mp3OrMp4, 0x2, type, 0x00)
    }

    override fun setGpsSoundState(state: Int, immediately: Boolean, thirdMix: Boolean) {
        // The two Boolean options become separate 0/1 values after the state, immediately first.
        sendCmd(
            0x31,
            0x11,
            state,
            if (immediately) 0x01 else 0x00,
            if (thirdMix) 0x01 else 0x00,
        )
    }

    override fun setGpsSoundStateSingleton(hasGpsSound: Boolean) {
        sendCmd(0x31, 0x14, if (hasGpsSound) 0x01 else 0x00)
    }

    override fun setTempToArmSoundChannel(on: Boolean) {
        sendCmd(0x31, 0x15, if (on) 1 else 0)
    }

    override fun setGpsSoundMode(gpsSoundMode: Int) {
        sendCmd(0x31, 0x13, gpsSoundMode)
    }

    override fun setMainVolume(volume: Int) {
        // Only one value comes after 0x02: the raw volume, with no masking. A trailing 0x00
        // follows.
        sendCmd(0x02, volume, 0x00)
    }

    override fun enterSyncApp(syncId: Int, audioChannel: Int) {
        // enterSyncApp and exitSyncApp differ only in the second value, 0x01 versus 0x00.
        sendCmd(0x90, 0x01, syncId, audioChannel)
    }

    override fun exitSyncApp(syncId: Int, audioChannel: Int) {
        sendCmd(0x90, 0x00, syncId, audioChannel)
    }

    override fun enterWheel() {
        sendCmd(0x08, 0x01)
    }

    override fun exitWheel() {
        sendCmd(0x08, 0x00)
    }

    override fun sendKey(keyId: Int) {
        sendCmd(0x03, keyId)
    }

    override fun beep() {
        // Goes through sendKey, so the sequence on the wire is 0x03, 0x32.
        sendKey(0x32)
    }

    override fun setMute(mute: Boolean) {
        sendCmd(0x04, 0x01, if (mute) 0x01 else 0x00)
    }

    override fun setEnableLoud(enable: Boolean) {
        sendCmd(0x04, 0x02, if (enable) 0x01 else 0x00)
    }

    override fun setEnableBeep(enable: Boolean) {
        sendCmd(0x04, 0x03, if (enable) 0x01 else 0x00)
    }

    override fun setEnableRDS(value: Int) {
        sendCmd(0x04, 0x04, value)
    }

    override fun setEnableTFT(enable: Boolean) {
        sendCmd(0x04, 0x05, if (enable) 0x01 else 0x00)
    }

    override fun setRadioFreq(h: Int, l: Int) {
        // The caller must supply the frequency already split into h and l. setRadioMainFreq does
        // its own split.
        sendCmd(0x30, 0x0A, h, l)
    }

    override fun setRadioPtyIndex(n: Int) {
        sendCmd(0x30, 0x08, n)
    }

    override fun setRadioPtyIndexNew(n: Int) {
        sendCmd(0x30, 0x83, n)
    }

    override fun setRadioMainFreq(band: Int, freq: Int) {
        // Only NumberUtils.getByteValue indexes 1 and 0 of freq are sent, after the band.
        sendCmd(
            0x30,
            0x41,
            band,
            NumberUtils.getByteValue(freq, 1),
            NumberUtils.getByteValue(freq, 0),
        )
    }

    override fun sendRadioPsCmd(psOn: Boolean, band: Int, freq: Int) {
        sendCmd(
            0x30,
            0x82,
            if (psOn) 0x01 else 0x00,
            band,
            NumberUtils.getByteValue(freq, 1),
            NumberUtils.getByteValue(freq, 0),
        )
    }

    override fun setRadioStOn(stOn: Boolean) {
        // setRadioStOn and setRadioLocOn share 0x30 0x46. The third value, 0x00 or 0x01, selects
        // which switch the flag sets.
        sendCmd(0x30, 0x46, 0x00, if (stOn) 0x01 else 0x00)
    }

    override fun setRadioLocOn(locOn: Boolean) {
        sendCmd(0x30, 0x46, 0x01, if (locOn) 0x01 else 0x00)
    }

    override fun setRadioPtyOn(ptyOn: Boolean) {
        // Pty, Ta and Af share 0x30 0x42 and are told apart by the selector 0x00, 0x01 or 0x02.
        sendCmd(0x30, 0x42, 0x00, if (ptyOn) 0x01 else 0x00)
    }

    override fun setRadioTaOn(taOn: Boolean) {
        sendCmd(0x30, 0x42, 0x01, if (taOn) 0x01 else 0x00)
    }

    override fun setRadioAfOn(afOn: Boolean) {
        sendCmd(0x30, 0x42, 0x02, if (afOn) 0x01 else 0x00)
    }

    override fun setRadioSeekState(seekOp: Int) {
        sendCmd(0x30, 0x43, seekOp)
    }

    override fun setRadioSearchState(search: Boolean) {
        sendCmd(0x30, 0x44, if (search) 0x01 else 0x00)
    }

    override fun setRadioScanState(scan: Boolean) {
        sendCmd(0x30, 0x45, if (scan) 0x01 else 0x00)
    }

    override fun setBtTelState(bTel: Boolean) {
        sendCmd(0x43, 0x10, if (bTel) 0x01 else 0x00)
    }

    override fun notifyBTMState(isPlay: Boolean) {
        sendCmd(0x42, 0x13, if (isPlay) 0x01 else 0x00)
    }

    override fun setBtHfpIsArmOut(isArmMode: Boolean) {
        sendCmd(0x42, 0x14, if (isArmMode) 0x01 else 0x00)
    }

    override fun setBtA2dpIsArmOut(isArmMode: Boolean) {
        sendCmd(0x42, 0x16, if (isArmMode) 0x01 else 0x00)
    }

    override fun notifyBtMuteState(muteState: Int) {
        sendCmd(0x42, 0x17, muteState)
    }

    override fun notifyBtHfpState(hfpState: Int) {
        // This is the only Bluetooth sender here that logs before sending.
        Log.d(TAG, "notifyBtHfpState: $hfpState")
        sendCmd(0x43, 0x13, hfpState)
    }

    override fun requestExitFrontView() {
        sendCmd(0x3E, 0x10)
    }

    override fun requestExitBackView() {
        sendCmd(0x37, 0x10)
    }

    override fun sendVideoTouch(type: Int, x: Int, y: Int) {
        // Each coordinate is sent as bits 8..15, then bits 0..7. For example, x = 800 (0x0320)
        // becomes 0x03, 0x20. Bits above 15 are dropped.
        sendCmd(
            0x32,
            0x01,
            type,
            (x and 0xFF00) shr 8, x and 0xFF,
            (y and 0xFF00) shr 8, y and 0xFF,
        )
    }

    override fun requestSwitchVideoChannel(channel: Int) {
        sendCmd(0x32, 0x14, channel)
    }

    override fun setId3Encoding(index: Int) {
        sendCmd(0x32, 0x21, 0x36, index)
    }

    override fun setId3DvdAreaCode(code: Int) {
        sendCmd(0x32, 0x21, 0x38, code)
    }

    override fun selectId3Dir(index: Int) {
        sendCmd(0x32, 0x21, 0x30, index shr 8 and 0xFF, index and 0xFF)
    }

    override fun selectId3File(index: Int) {
        sendCmd(0x32, 0x21, 0x31, index shr 8 and 0xFF, index and 0xFF)
    }

    override fun selectId3PlayType(type: Int) {
        sendCmd(0x32, 0x21, 0x32, type)
    }

    override fun selectId3IPodIndex(index: Int) {
        sendCmd(0x32, 0x21, 0x33, index)
    }

    override fun selectId3Title(index: Int) {
        sendCmd(0x32, 0x21, 0x34, index shr 8 and 0xFF, index and 0xFF)
    }

    override fun setId3PlayTime(time: Int) {
        // The time is sent as three bytes, high first. For example, 70000 (0x011170) becomes 0x01,
        // 0x11, 0x70.
        sendCmd(0x32, 0x21, 0x35, time shr 16 and 0xFF, time shr 8 and 0xFF, time and 0xFF)
    }

    override fun selectId3PlayIndex(index: Int) {
        sendCmd(0x32, 0x21, 0x37, index shr 8 and 0xFF, index and 0xFF)
    }

    override fun exitTvSearch() {
        sendCmd(0x39, 0x17, 0x01)
    }

    override fun sendTvHasSignal(hasSignal: Boolean) {
        sendCmd(0x39, 0x03, if (hasSignal) 0x01 else 0x00)
    }

    override fun setEqMode(mode: Int) {
        sendCmd(0x49, 0x10, mode)
    }

    override fun setEqBass(value: Int) {
        sendCmd(0x49, 0x11, value)
    }

    override fun setEqTreb(value: Int) {
        sendCmd(0x49, 0x13, value)
    }

    override fun setSoundFrontBack(value: Int) {
        sendCmd(0x49, 0x17, value)
    }

    override fun setSoundLeftRight(value: Int) {
        sendCmd(0x49, 0x18, value)
    }

    override fun setAudioSubwoofer(value: Int) {
        sendCmd(0x49, 0x56, value)
    }

    override fun setDspEqValue(index: Int, value: Int) {
        sendCmd(0x49, 0x51, index, value)
    }

    override fun setDspEqType(type: Int) {
        sendCmd(0x49, 0x52, type)
    }

    override fun setModeSoundGains(soundGains: ByteArray) {
        // Sends one command per array entry, using the entry's position as the mode. Byte.toInt
        // sign-extends, so a stored 0xF0 is sent as -16. An empty array sends nothing.
        for (i in soundGains.indices) {
            setModeSoundGain(i, soundGains[i].toInt())
        }
    }

    override fun setModeSoundGain(mode: Int, value: Int) {
        sendCmd(0x49, 0x54, mode, value)
    }

    override fun setVolMemoryEnable(enable: Boolean) {
        sendCmd(0x4B, 0x14, if (enable) 0x01 else 0x00)
    }

    override fun setVolMemoryValue(value: Int) {
        sendCmd(0x4B, 0x15, value)
    }

    override fun setWheelKey(value: Int) {
        sendCmd(0x4B, 0x1E, value)
    }

    override fun setWheelType(value: Int) {
        sendCmd(0x4B, 0x1F, value)
    }

    override fun setWheelInfo(keyValue: Int, info: Int) {
        sendCmd(0x4B, 0x20, keyValue, info)
    }

    override fun setWheelInfo1(keyValue: Int, info: Int) {
        // 设置方向盘1中配置学习的原始键值
        sendCmd(0x4B, 0x1F, keyValue, info)
    }

    override fun setLanguage(value: Int) {
        sendCmd(0x4B, 0x21, value)
    }

    override fun setEnableBreakWarning(enable: Boolean) {
        sendCmd(0x4B, 0x22, if (enable) 0x01 else 0x00)
    }

    override fun setBackcarEnable(enable: Boolean) {
        // A disabled back camera is sent as 0x95, not 0x00.
        sendCmd(0x4B, 0x33, if (enable) 0x01 else 0x95)
    }

    override fun setResistanceSize(value: Int) {
        sendCmd(0x4B, 0x24, value)
    }

    override fun setBackcarMute(value: Int) {
        sendCmd(0x4B, 0x25, value)
    }

    override fun setFmOutValue(value: Int) {
        // The value goes out as NumberUtils.getByteValue indexes 2, 1 and 0.
        sendCmd(
            0x4B,
            0xB4,
            NumberUtils.getByteValue(value, 2),
            NumberUtils.getByteValue(value, 1),
            NumberUtils.getByteValue(value, 0),
        )
    }

    override fun setBackcarCvbsOut(value: Int) {
        sendCmd(0x4B, 0x26, value)
    }

    /**
     * 发送面板按键学习命令，argInt 为命令参数
     */
    override fun sendPanelKeyStudy(argInt: Int) {
        // The sub-value 0x00 tells this command apart from sendPanelKeysHasStudiedToMCU, which
        // uses 0x02 under the same 0x4B 0x1E. setWheelKey also uses 0x4B 0x1E but sends no
        // sub-value.
        sendCmd(0x4B, 0x1E, 0x00, argInt)
    }

    override fun sendPanelKeysHasStudiedToMCU(intArray: IntArray) {
        // There is a four-value header (0x4B, 0x1E, 0x02, count), then four slots per key. An
        // empty array sends only the header, with a count of 0.
        val cmdBuff = IntArray(intArray.size * 4 + 4)

        cmdBuff[0] = 0x4B
        cmdBuff[1] = 0x1E
        cmdBuff[2] = 0x02
        cmdBuff[3] = intArray.size
        // The loop starts at 1, so key i-1 fills slots i*4 to i*4+3. For two keys, the buffer is
        // 12 long and the keys occupy slots 4..7 and 8..11.
        for (i in 1..intArray.size) {
            cmdBuff[i * 4] = NumberUtils.getByteValue(intArray[i - 1], 3)
            cmdBuff[i * 4 + 1] = NumberUtils.getByteValue(intArray[i - 1], 2)
            cmdBuff[i * 4 + 2] = NumberUtils.getByteValue(intArray[i - 1], 1)
            cmdBuff[i * 4 + 3] = NumberUtils.getByteValue(intArray[i - 1], 0)
        }
        sendCmd(*cmdBuff)
    }

    override fun setWheelInfoNew(argInt: Int) {
        // Pairs with sendWheelInfosToMcu under 0x4B 0x1D: sub-value 0x00 here, 0x02 there.
        sendCmd(0x4B, 0x1D, 0x00, argInt)
    }

    override fun sendWheelInfosToMcu(list: IntArray) {
        val cmdBuff = IntArray(list.size + 3)

        cmdBuff[0] = 0x4B
        cmdBuff[1] = 0x1D
        cmdBuff[2] = 0x02
        for (i in list.indices) {
            // cmdBuff.size - list.size is always 3, so list[i] lands at slot i + 3. Unlike the
            // panel key table, no count is sent.
            cmdBuff[i + cmdBuff.size - list.size] = list[i]
        }

        sendCmd(*cmdBuff)
    }

    override fun setDelayBackCar(value: Int) {
        sendCmd(0x4B, 0x31, value)
    }

    override fun setNaviMixLevel(level: Int) {
        sendCmd(0x4B, 0x30, level)
    }

    override fun notifyFactorySetState(bEnter: Boolean) {
        sendCmd(0x50, 0x01, if (bEnter) 0x01 else 0x00)
    }

    override fun setFactoryRadioArea(value: Int) {
        sendCmd(0x50, 0x10, value)
    }

    override fun setFactoryRadioType(value: Int) {
        sendCmd(0x50, 0x11, value)
    }

    override fun setFactoryRdsEnable(value: Int) {
        sendCmd(0x50, 0x12, value)
    }

    override fun setFactoryTvType(value: Int) {
        sendCmd(0x50, 0x13, value)
    }

    override fun setFactoryIPodEnable(value: Int) {
        sendCmd(0x50, 0x14, value)
    }

    override fun setFactoryCoderType(value: Int) {
        sendCmd(0x50, 0x15, value)
    }

    override fun setFactoryBtMute(value: Int) {
        sendCmd(0x50, 0x16, value)
    }

    override fun setFactoryPowerAmplifier(value: Int) {
        sendCmd(0x50, 0x17, value)
    }

    override fun setFactoryCanbusId(id: Int) {
        // The id is sent as bits 8..15, then bits 0..7.
        sendCmd(0x50, 0x18, (id and 0xFF00) shr 8, id and 0xFF)
    }

    override fun setFactoryAutoPowerOn(powerOn: Int) {
        sendCmd(0x50, 0x23, powerOn)
    }

    override fun setFactoryHasRightView(has: Int) {
        sendCmd(0x50, 0x80, has)
    }

    override fun setFactoryCarCameraType(type: Int) {
        sendCmd(0x50, 0x81, type)
    }

    override fun setFactoryCanbusKeyTransVoiceKey(enable: Boolean) {
        sendCmd(0x50, 0x25, if (enable) 0x01 else 0x00, 0x00)
    }

    override fun setFactoryRadioAutoAntenna(enable: Boolean) {
        sendCmd(0x50, 0x26, if (enable) 0x01 else 0x00)
    }

    override fun setFactoryTftVcon(value: Int) {
        sendCmd(0x50, 0x27, value)
    }

    override fun setFactoryTftAvdd(value: Int) {
        sendCmd(0x50, 0x2C, value)
    }

    override fun setAudioICType(value: Int) {
        sendCmd(0x50, 0x2A, value)
    }

    override fun setEqBandNumber(value: Int) {
        sendCmd(0x50, 0x2B, value)
    }

    override fun setAccOnForceEnterSource(value: Int) {
        sendCmd(0x50, 0x34, value)
    }

    override fun setPanelKeyFactoryTable(value: ByteArray) {
        val cmd = ByteArray(3 + value.size)
        cmd[0] = 0x50.toByte()
        cmd[1] = 0x35.toByte()
        // 每个面板按键占 6 个字节
        cmd[2] = (value.size / 6).toByte()
        System.arraycopy(value, 0, cmd, 3, value.size)
        // Goes through sendCmdByArray, not sendCmd, and is the only method here that does so.
        sendCmdByArray(cmd)
    }

    override fun sendCanbusDataCmd(cmd: ByteArray) {
        // When the first byte is 0xAA, it is overwritten with 0xAB in the caller's own array, not
        // in a copy. An empty array is sent with just the two-byte header.
        if (cmd.size > 0 && cmd[0] == 0xAA.toByte()) {
            cmd[0] = 0xAB.toByte()
        }

        // The buffer holds the two header bytes 0x60 0x01 plus the whole payload.
        val bbw = ByteBufferWrapper.allocate(1 + 1 + cmd.size)
        bbw.putByte(0x60)
        bbw.putByte(0x01)
        bbw.putByteArray(cmd)
        // flip is called before toBytes, the same order used in every buffer builder here.
        bbw.flip()
        val cmdFull = bbw.toBytes()
        sendCmd(*cmdFull)
    }

    override fun setCanbusArmFuncType(cmd: ByteArray) {
        // Like sendCanbusDataCmd, but with the single prefix 0x63 and no rewriting of the first
        // byte.
        val bbw = ByteBufferWrapper.allocate(1 + cmd.size)
        bbw.putByte(0x63)
        bbw.putByteArray(cmd)
        bbw.flip()
        val cmdFull = bbw.toBytes()
        sendCmd(*cmdFull)
    }

    override fun setCar3GState(inTalking: Boolean, isArmChannel: Boolean) {
        sendCmd(0x86, 0x10, if (inTalking) 1 else 0, if (isArmChannel) 1 else 0)
    }

    override fun setMcuMuteDuration(type: Int, timeFor10ms: Int) {
        // The duration is counted in 10 ms units and sent as getByteValue indexes 1 and 0, after
        // the type and a 0x00.
        sendCmd(0x0C, type, 0x00, NumberUtils.getByteValue(timeFor10ms, 1), NumberUtils.getByteValue(timeFor10ms, 0))
    }

    override fun sendDvdUpdateStart() {
        Log.i(TAG, "sendDvdUpdateStart...")
        sendCmd(0x33, 0x20, 0x01)
    }

    override fun sendIrCmd(type: Int, data: ByteArray) {
        // Both type and data length pass through toByte, so only their low 8 bits are sent. A
        // payload longer than 255 bytes therefore gets a wrapped length.
        val cmd = ByteArray(3 + data.size)
        cmd[0] = 0x62
        cmd[1] = type.toByte()
        cmd[2] = data.size.toByte()
        System.arraycopy(data, 0, cmd, 3, data.size)
        sendCmd(*cmd)
    }

    override fun setArmDataInitState(init: Boolean) {
        sendCmd(0x21, 0x41, if (init) 1 else 0)
    }

    override fun setCuspOriginalGpsVolume(value: Int) {
        // There is a fixed two-byte prefix, 0xF1 0x91, followed by the volume as the third and
        // last byte.
        val data = ByteBufferWrapper.allocate(1 + 1 + 1)
        data.putByte(0x00f1)
        data.putByte(0x0091)
        data.putByte(value)
        data.flip()
        val cmdBuff = data.toBytes()
        sendCmd(*cmdBuff)
    }

    override fun setBplusOffMemory(memory: Boolean) {
        sendCmd(0x50, 0x2D, if (memory) 1 else 0)
    }

    override fun setDabUartAudioChannel(value: Int) {
        sendCmd(0x50, 0x2F, value)
    }

    override fun setRadioPrevNextFunc(value: Int) {
        sendCmd(0x50, 0x30, value)
    }

    override fun setDvdModeArrowKeysFunc(value: Int) {
        sendCmd(0x50, 0x33, value)
    }

    override fun setRadioRewFfFunc(value: Int) {
        sendCmd(0x50, 0x31, value)
    }

    override fun setFactoryCoderFunc(id: Int, func: Int) {
        sendCmd(0x50, 0x32, id, func)
    }

    override fun requestEnterApp(appId: Int, arg1: Int, arg2: Int) {
        // requestEnterApp and requestExitApp differ only in the flag 1 or 0. In both, the ARM app
        // id is mapped through McuMode.armAppIdToMcuMode before sending.
        sendCmd(0x11, 0xA1, 1, McuMode.armAppIdToMcuMode(appId), arg1, arg2)
    }

    override fun requestExitApp(appId: Int, arg1: Int, arg2: Int) {
        sendCmd(0x11, 0xA1, 0, McuMode.armAppIdToMcuMode(appId), arg1, arg2)
    }

    override fun sendProtocolVersion(type: Int, main: Int, sub: Int) {
        // The sub version goes out as getByteValue indexes 1 and 0. type and main are sent
        // unmasked.
        sendCmd(
            0x11,
            0xA0,
            type,
            main,
            NumberUtils.getByteValue(sub, 1),
            NumberUtils.getByteValue(sub, 0),
        )
    }

    override fun requestResetArm() {
        sendCmd(0x11, 0x46, 0x00, 0x00, 0x00)
    }

    override fun setMcuIOSate_OtgMode(mode: Int) {
        // The value 1 before mode is fixed. mode is not checked against the companion constants.
        sendCmd(0x11, 0x45, 1, mode)
    }

    companion object {
        private const val TAG = "Car-McuCmdSender"

        // setMcuIOSate_OtgMode 的模式取值
        const val OTG_MODE_HOST: Int = 0
        const val OTG_MODE_DEVICE: Int = 1
    }
}
