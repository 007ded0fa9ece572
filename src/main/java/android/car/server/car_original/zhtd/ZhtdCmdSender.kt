/*
 * Implements the MCU command sender so that CAN bus data is the only command it actually sends.
 * sendCanbusDataCmd is the one method with a body. It rewrites a leading 0xAA in the caller's
 * array, puts the bytes 0x60 and 0x01 in front and hands the result to sendCmd from the base
 * class, whose constructor receives the given McuCore. Every other override has an empty body.
 * Calls for factory settings, radio, sound, Bluetooth, sleep, video and the rest therefore return
 * without sending anything.
 */
package android.car.server.car_original.zhtd

import android.car.server.mcu.AbstractMcuCmdSender
import android.car.server.mcu.McuCore
import android.car.utils.ByteBufferWrapper

class ZhtdCmdSender(mcuCore: McuCore) : AbstractMcuCmdSender(mcuCore) {

    /**
     * Builds the outgoing frame as two prefix bytes followed by cmd. For example, cmd [0xAA, 0x10,
     * 0x02] becomes [0xAB, 0x10, 0x02] in place, the wrapper holds 5 bytes, and sendCmd receives
     * 0x60, 0x01, 0xAB, 0x10, 0x02. An empty cmd skips the rewrite and sends only 0x60, 0x01.
     */
    override fun sendCanbusDataCmd(cmd: ByteArray) {
        // A leading 0xAA byte is sent as 0xAB instead
        if (cmd.size > 0 && cmd[0] == 0xAA.toByte()) {
            // The write goes into the caller's own array, so the caller sees 0xAB afterwards; an
            // 0xAA at any later position is left unchanged.
            cmd[0] = 0xAB.toByte()
        }

        // The capacity is exactly the two prefix bytes plus the length of cmd, so the three writes
        // fill it with no room left over.
        val wrapper =  ByteBufferWrapper.allocate(2 + cmd.size)
        wrapper.putByte(0x60)
        wrapper.putByte(0x01)
        wrapper.putByteArray(cmd)
        wrapper.flip()

        val data = wrapper.toBytes()

        // The spread operator passes the frame's bytes as the vararg of sendCmd, one argument per
        // byte, in the order they were written.
        sendCmd(*data)
    }

    /**
     * From here on each override ignores its arguments, keeps no state and returns at once, so
     * calling it sends nothing to the MCU through this sender.
     */
    override fun notifyFactorySetState(bEnter: Boolean) {}
    override fun setBtTelState(bTel: Boolean) {}
    override fun sendIrCmd(type: Int, data: ByteArray) {}
    override fun enterEmptySource() {}
    override fun beep() {}
    override fun setBackcarCvbsOut(value: Int) {}
    override fun setFactoryRdsEnable(value: Int) {}
    override fun notifyArmUI(mcuAppID: Int) {}
    override fun setFactoryCoderType(value: Int) {}
    override fun setDelayBackCar(value: Int) {}
    override fun setTempToArmSoundChannel(on: Boolean) {}
    override fun setResistanceSize(value: Int) {}
    override fun setRadioPtyOn(ptyOn: Boolean) {}
    override fun notifyEnterMode(isInVideo: Boolean, mcuAppID: Int) {}
    override fun setId3Encoding(index: Int) {}
    override fun setTimeShowMode(is24mode: Boolean) {}
    override fun setWheelKey(value: Int) {}
    override fun sendId3Info(mp3OrMp4: Int, isPlaying: Boolean, curr: Int, total: Int, currTime: Int, totalTime: Int) {}
    override fun setId3DvdAreaCode(code: Int) {}
    override fun setTotalRunTime(b2: Int, b1: Int, b0: Int) {}
    override fun setMcuMuteDuration(type: Int, timeFor10ms: Int) {}
    override fun requestExitBackView() {}
    override fun setFactoryTvType(value: Int) {}
    override fun setBtHfpIsArmOut(isArmMode: Boolean) {}
    override fun setWheelInfoNew(argInt: Int) {}
    override fun requestExitFrontView() {}
    override fun requestResetArm() {}
    /**
     * The volume passed here is dropped, and the same holds for setMute and the other sound
     * overrides that follow.
     */
    override fun setMainVolume(volume: Int) {}
    override fun setBtA2dpIsArmOut(isArmMode: Boolean) {}

    override fun setEqBandNumber(value: Int) {}
    override fun setSoundLeftRight(value: Int) {}
    override fun selectId3Dir(index: Int) {}
    override fun setRadioSearchState(search: Boolean) {}
    override fun setAudioSubwoofer(value: Int) {}
    override fun requestSwitchVideoChannel(channel: Int) {}
    override fun setDabUartAudioChannel(value: Int) {}
    override fun setGpsSoundState(state: Int, immediately: Boolean, thirdMix: Boolean) {}
    override fun setDspEqValue(index: Int, value: Int) {}
    override fun sendProtocolVersion(type: Int, main: Int, sub: Int) {}
    override fun enterThirdSource(appId: Int) {}
    override fun setAudioICType(value: Int) {}
    override fun setBackcarMute(value: Int) {}
    override fun setRadioRewFfFunc(value: Int) {}
    override fun setWheelInfo(keyValue: Int, info: Int) {}
    /**
     * Key ids passed here are not sent on, unlike CAN bus data.
     */
    override fun sendKey(keyId: Int) {}
    override fun setBackcarEnable(enable: Boolean) {}
    override fun setMcuIOSate_OtgMode(mode: Int) {}
    override fun setMute(mute: Boolean) {}
    override fun sendId3DeviceType(mp3OrMp4: Int, type: Int) {}
    override fun setAccOnForceEnterSource(value: Int) {}
    override fun setEqBass(value: Int) {}
    override fun setSoundFrontBack(value: Int) {}
    override fun enterSyncApp(syncId: Int, audioChannel: Int) {}
    override fun setId3PlayTime(time: Int) {}
    override fun setEnableTFT(enable: Boolean) {}
    override fun exitSyncApp(syncId: Int, audioChannel: Int) {}
    override fun notifyBtHfpState(hfpState: Int) {}
    override fun setPanelKeyFactoryTable(value: ByteArray) {}
    override fun sendPanelKeyStudy(argInt: Int) {}
    override fun setEqMode(mode: Int) {}
    override fun selectId3File(index: Int) {}
    override fun notifyMcuDisabledMode(modeList: IntArray) {}
    override fun sendRadioPsCmd(psOn: Boolean, band: Int, freq: Int) {}
    override fun setRadioAfOn(afOn: Boolean) {}
    override fun setRadioFreq(h: Int, l: Int) {}
    override fun notifyBtMuteState(muteState: Int) {}
    override fun selectId3PlayType(type: Int) {}
    override fun setFactoryCoderFunc(id: Int, func: Int) {}
    override fun setFactoryTftAvdd(value: Int) {}
    override fun setFactoryRadioArea(value: Int) {}
    override fun setFactoryTftVcon(value: Int) {}
    override fun notifyMcuArmHighTemperature(restartMinutes: Int) {}
    override fun notifyCanSwitchVideo(mcuAppID: Int) {}
    override fun setFactoryIPodEnable(value: Int) {}

    override fun setModeSoundGain(mode: Int, value: Int) {}
    override fun notifyMcuArmState(state: Int) {}
    override fun enterWheel() {}
    override fun sendTvHasSignal(hasSignal: Boolean) {}
    /**
     * None of the five sleep parameters is sent or checked; armNetSleep and armSleep below behave
     * the same way.
     */
    override fun armSleepWithMode(
        mode: Int,
        sleepMaxTimeMinute: Int,
        sleepHwOffTimeoutSecond: Int,
        sleepAccOnSwArmOkTimeoutSecond: Int,
        armErrorWakeupTimeAsNormal: Int
    ) {
    }

    override fun notifyBTMState(isPlay: Boolean) {}
    override fun selectId3PlayIndex(index: Int) {}
    override fun exitTvSearch() {}
    override fun setFactoryAutoPowerOn(powerOn: Int) {}
    override fun setEnableLoud(enable: Boolean) {}
    override fun armNetSleep(
        sleepMaxTimeMinute: Int,
        sleepHwOffTimeoutSecond: Int,
        sleepAccOnSwArmOkTimeoutSecond: Int,
        armErrorWakeupTimeAsNormal: Int
    ) {
    }

    override fun setFactoryHasRightView(has: Int) {}
    override fun setFactoryBtMute(value: Int) {}
    /**
     * Enabling or disabling the heartbeat changes nothing here, as no flag is stored and no
     * command is sent.
     */
    override fun heartBeat(enable: Boolean) {}
    override fun setRadioStOn(stOn: Boolean) {}
    override fun setBplusOffMemory(memory: Boolean) {}
    override fun setRadioLocOn(locOn: Boolean) {}
    override fun setDvdModeArrowKeysFunc(value: Int) {}
    override fun setRadioTaOn(taOn: Boolean) {}
    /**
     * The date and time values are discarded without any range check, so out-of-range input has no
     * effect either.
     */
    override fun setDataTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int) {}
    override fun setEqTreb(value: Int) {}
    override fun armOk() {}
    override fun setLanguage(value: Int) {}
    override fun setNaviMixLevel(level: Int) {}
    override fun setMcuTempMute(type: Int) {}
    override fun setCar3GState(inTalking: Boolean, isArmChannel: Boolean) {}
    override fun setFactoryRadioType(value: Int) {}
    override fun requestExitApp(appId: Int, arg1: Int, arg2: Int) {}
    override fun selectId3IPodIndex(index: Int) {}
    override fun setWheelType(value: Int) {}
    override fun exitWheel() {}
    override fun armSleep(
        sleepMaxTimeMinute: Int,
        sleepHwOffTimeoutSecond: Int,
        sleepAccOnSwArmOkTimeoutSecond: Int,
        armErrorWakeupTimeAsNormal: Int
    ) {
    }

    override fun setRadioPtyIndex(n: Int) {}
    override fun sendDvdUpdateStart() {}
    override fun setEnableBreakWarning(enable: Boolean) {}
    override fun setEnableRDS(value: Int) {}
    override fun requestEnterApp(appId: Int, arg1: Int, arg2: Int) {}
    override fun setFmOutValue(value: Int) {}
    override fun setFactoryRadioAutoAntenna(enable: Boolean) {}
    override fun setFactoryPowerAmplifier(value: Int) {}
    override fun setRadioPrevNextFunc(value: Int) {}
    override fun setFactoryCarCameraType(type: Int) {}
    override fun setGpsSoundStateSingleton(hasGpsSound: Boolean) {}
    override fun setEnableBeep(enable: Boolean) {}
    override fun setRadioScanState(scan: Boolean) {}
    override fun selectId3Title(index: Int) {}
    override fun setWheelInfo1(keyValue: Int, info: Int) {}
    override fun setArmDataInitState(init: Boolean) {}
    override fun setCuspOriginalGpsVolume(value: Int) {}
    override fun setFactoryCanbusId(id: Int) {}
    override fun setDspEqType(type: Int) {}
    /**
     * Although this takes a ByteArray like sendCanbusDataCmd, it neither rewrites a leading 0xAA
     * nor sends the bytes, and the array is left untouched.
     */
    override fun setCanbusArmFuncType(cmd: ByteArray) {}
    /**
     * Touch coordinates and type are ignored; video touch events do not reach the MCU through this
     * sender.
     */
    override fun sendVideoTouch(type: Int, x: Int, y: Int) {}
    override fun sendWheelInfosToMcu(list: IntArray) {}
    override fun setRadioMainFreq(band: Int, freq: Int) {}
    override fun setRadioPtyIndexNew(n: Int) {}
    override fun armOff() {}
    override fun sendPanelKeysHasStudiedToMCU(intArray: IntArray) {}
    override fun setFactoryCanbusKeyTransVoiceKey(enable: Boolean) {}
    override fun setGpsSoundMode(gpsSoundMode: Int) {}
    override fun setModeSoundGains(soundGains: ByteArray) {}
    override fun setRadioSeekState(seekOp: Int) {}
    override fun setVolMemoryEnable(enable: Boolean) {}
    /**
     * The last of the empty overrides: volume memory values are neither stored nor sent.
     */
    override fun setVolMemoryValue(value: Int) {}
}
