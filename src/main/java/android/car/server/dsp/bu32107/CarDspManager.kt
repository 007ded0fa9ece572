/*
 * Routes car audio through a DSP by choosing the input channel, mix mode, mute and volume from car
 * state. DataManager changes and EventHub events update fields here, then call updateSoundState or
 * updateVolumeState. Each of those two replaces any pending copy of its runnable on one work
 * thread, so a burst of changes becomes a single pass. The sound pass picks a LogicChannel and mix
 * mode, maps it to an ActualChannel and ends by queuing a volume pass. The volume pass combines
 * mute bits, back-car, power and mix level into the level, boost offset and analog gain sent
 * through DspHelper. Neither pass acts unless mAudioIcType is 1, and each reposts itself every
 * INIT_DELAYED ms until the DSP reports InitCompleted.
 */
package android.car.server.dsp.bu32107

import android.car.app.AppDefine
import android.car.define.CarKeyDefine
import android.car.define.dsp.DspDefine
import android.car.define.setting.FactorySettingDefine
import android.car.server.CarServiceMain
import android.car.server.app.AppManager
import android.car.server.bt.BtProxy
import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.dsp.DspManager
import android.car.server.dsp.bu32107.ChannelManager.AnalogInputGainType
import android.car.server.dsp.bu32107.ChannelManager.DVolBoostType
import android.car.server.dsp.bu32107.DspAudioDefine.ActualChannel
import android.car.server.dsp.bu32107.DspAudioDefine.LogicChannel
import android.car.server.dsp.bu32107.DspAudioDefine.SoundField
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.eventhub.EventReceiver
import android.car.server.eventhub.EventSender
import android.car.server.main.GlobalValue
import android.car.server.utils.HandlerThreadHelper
import android.car.server.utils.SystemHelper
import android.car.utils.NumberUtils
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.os.SystemProperties
import android.util.Log
import java.io.FileDescriptor
import java.io.PrintWriter

class CarDspManager(val context: Context) : DspManager {

    private val mDataManager = DataManager.instance
    private val mMainInfo = GlobalValue.mainInfo

    /**
     * Started during construction, so runnables can be posted before onCreate; onDestroy ends it
     * with quitSafely.
     */
    private val mWorkThread = HandlerThreadHelper.makeHandlerThread("Dsp-WorkThread").apply { start() }

    /**
     * Runs every sound, volume, beep and factory-config runnable, so DSP writes from those passes
     * happen in order on one thread; the sleeps inside setChannel block this thread too.
     */
    private val mWorkHandler = WorkHandler(mWorkThread.looper)
    /**
     * Receives this manager; its status listener is installed in the init block below and drives
     * mDspInitComplete.
     */
    private val mDspHelper = DspHelper(this)
    /**
     * Holds the current logic and actual channel; setChannel writes both and the volume pass reads
     * them to pick gain and boost.
     */
    private val mInputConfig = DspAudioDefine.InputConfig()
    private val mEffectManager = EffectManager(this, mDspHelper, mDataManager)

    /**
     * Only the value 1 enables the sound and volume passes through isDspBU32107; the default 0
     * leaves them inert.
     */
    private var mAudioIcType: Int = 0
    /**
     * Index into the DspAudioDefine audio input selection table; mOnFactorySettingConfigAction
     * checks its range and applies it.
     */
    private var mAudioInputConfig: Int = 0

    /**
     * Assigned in onCreate, so onCreate must run before any event that reaches onMcuAppChanged,
     * the sound pass or onCarKey.
     */
    private lateinit var mAppManager: AppManager

    /**
     * Volume after mix and back-car reduction but before mute forces zero; written at the end of
     * each volume pass.
     */
    var mActualVolume: Int = 0
        private set
    /**
     * User volume, seeded from mainInfo and replaced by volume events; the volume pass derives
     * every output level from it.
     */
    var mMainVolume: Int = 0
        private set
    /**
     * Current source app id; setSourceApp moves the old value into mLastSource on each accepted
     * change.
     */
    private var mCurSource: Int = 0
    private var mLastSource: Int = 0

    /**
     * True while the ARM side reports at least one navigation stream; set by setArmSoundState.
     */
    private var mGpsSoundOn: Boolean = false
    /**
     * True while the ARM side reports at least one voice stream; clearing it wakes any wait on
     * mThirdSoundOffSignal.
     */
    private var mThirdSoundOn: Boolean = false
    /**
     * Only when both this and m3GPhoneArmChannel are true does a 3G call route to ARM and lift the
     * ARM, app and power mutes.
     */
    private var m3GPhoneOn: Boolean = false
    private var m3GPhoneArmChannel: Boolean = false
    /**
     * Set from EVENT_REQUEST_TEMP_ARM_CHANNEL; while true and no higher-priority case applies,
     * output goes to ARM without mix.
     */
    private var mRequestTempArmChannel: Boolean = false
    /**
     * Bit field from the MCU: bit 0 is ACC mute, bit 1 app mute, bit 2 radio mute; for example 5
     * sets ACC and radio mute.
     */
    private var mMuteType: Int = 0
    /**
     * Last mute decision applied; comparing against it lets shutdownMute be sent only when the
     * decision flips.
     */
    var mMuteState: Boolean = false
        private set
    /**
     * Last mix flag sent to the DSP; the beep action reads it to decide whether to reconfigure
     * beep output.
     */
    var mMixState: Boolean = false
        private set
    /**
     * When true together with mix on, analog sources are lowered by the GPS mix level; the
     * third-sound case sets it false so the source keeps full volume.
     */
    private var mMixReduce: Boolean = true
    /**
     * Monitor shared by setChannel, which waits on it during the CarPlay switch, and
     * setArmSoundState, which notifies it when voice sound stops.
     */
    private val mThirdSoundOffSignal = Object()

    /**
     * Uptime of the last accepted beep; only accepted beeps update it, so the 50 ms gap counts
     * from the last one that played.
     */
    private var mLastBeepTime: Long = 0

    /**
     * Non-None only during a channel switch in setChannel; any non-None value forces mute in the
     * volume pass.
     */
    private var mSwitchChannelMute = ChannelMuteType.MuteNone
    /**
     * A value of 1 makes analog-to-analog switches use MuteDigit; any other value uses MuteAnalog,
     * which also triggers shutdownMute(true).
     */
    private var mAnalogSourceSwitchMuteType: Int = 0

    /**
     * 0 leaves back-car volume alone, 1 mutes, larger values reduce volume by a formula in the
     * volume pass.
     */
    private var mBackCarMuteLevel: Int = 0
    private var mBeepSettingOn: Boolean = false

    /**
     * Set by the DspHelper listener after initDspData, cleared on NotInit and in reset; both
     * passes wait on it.
     */
    private var mDspInitComplete: Boolean = false

    /**
     * Clamped to -5..5 wherever it is used, so a stored 9 acts as 5.
     */
    private var mAudioGainAll: Int = 0
    internal var mBeepVolumeGain: Int = 0
    /**
     * Keyed by data key; filled from DspDefine.DEFAULT_AUDIO_GAIN keys in init and updated for any
     * key with the audio_gain_ prefix.
     */
    private val mAnalogInputGains = LinkedHashMap<String, Int>()

    /**
     * Read as tenths, so 5 means half-way between the minimum mix volume and full volume.
     */
    private var mGpsMixLevel: Int = 0
    /**
     * 0 mixes navigation over the current source; any other value moves output to ARM while
     * navigation plays.
     */
    private var mGpsMixMode: Int = 0

    /**
     * Boost step per DVolBoostType; getDBoostByType returns 0 for a missing entry and each step
     * adds 2 to the offset sent.
     */
    private val mDVolBoosts = HashMap<DVolBoostType, Int>()
    /**
     * Set by a BT mute request and cleared by mBtRequestMcuMuteTimeoutAction or reset; forces mute
     * while true.
     */
    private var mBtRequestMcuMute: Boolean = false
    /**
     * Both states start On, so the first reported On is not treated as a change and does not
     * restart the DSP.
     */
    private var mAccState = GlobalValue.MainInfo.State.On
    private var mPowerState = GlobalValue.MainInfo.State.On

    /**
     * Mute reason used during a channel switch; MuteAnalog additionally asks DspHelper for
     * shutdownMute(true).
     */
    enum class ChannelMuteType {
        MuteNone,
        MuteDigit,
        MuteAnalog
    }

    /**
     * Exposes the work looper so other components can post onto the thread that owns DSP writes
     * here.
     */
    val workThreadLooper: Looper
        get() = mWorkThread.looper

    /**
     * initDspData runs before the flag is set, but any pass it queues that runs early just reposts
     * itself after INIT_DELAYED.
     */
    init {
        mDspHelper.setOnDspStatusChangedListener(object : DspHelper.OnDspStatusChangedListener {
            override fun onDspStatusChanged(state: DspHelper.DspState) {
                when (state) {
                    // Clearing the flag makes both passes keep rescheduling until the DSP finishes
                    // initializing again.
                    DspHelper.DspState.NotInit -> mDspInitComplete = false
                    DspHelper.DspState.InitCompleted -> {
                        initDspData()
                        mDspInitComplete = true
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Order matters: the app manager and stored settings are loaded first, then observers and
     * events are registered, then init() reads user settings and initDsp starts the DSP whose
     * completion triggers initDspData.
     */
    override fun onCreate() {
        Log.e(TAG, "onCreate...")
        mAppManager = CarServiceMain.getAppManager()

        mMainVolume = mMainInfo.mainVol
        mCurSource = mAppManager.getCurrentSource()
        mLastSource = mCurSource
        // Stored factory value; unless it is 1 both passes return at once.
        mAudioIcType = mDataManager.getInt("data.factory.audio.audio_ic_type", 0)

        // Falls back to DspAudioDefine.getDefaultArmInputConfig() when no factory value is stored.
        mAudioInputConfig =
                mDataManager.getInt("data.factory.audio.bu32107_audio_input_selector", DspAudioDefine.getDefaultArmInputConfig())
        mAnalogSourceSwitchMuteType =
                mDataManager.getInt("data.factory.audio.bu32107_analog_source_switch_mute_type", 0)
        mDataManager.addDataObserver(TAG, mDataObserver, sDataFilter, DataManager.FILTER_DEFAULT)

        EventHub.registerEventListener(mEventReceiver)

        init()

        initDsp()
    }

    /**
     * Observers go first so no new work is queued; pending runnables are then dropped and the
     * looper ends after work already running finishes.
     */
    override fun onDestroy() {
        Log.e(TAG, "onDestroy: ")
        mDataManager.removeDataObserver(mDataObserver)
        EventHub.unregisterEventListener(mEventReceiver)
        mDspHelper.shutdown()
        reset()
        mWorkHandler.removeCallbacksAndMessages(null)
        mWorkThread.quitSafely()
    }

    /**
     * Prints only when args is null or has at most one element.
     */
    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {
        if (args == null || args.size <= 1) {
            pw?.println("  mAnalogSourceSwitchMuteType=$mAnalogSourceSwitchMuteType")
            mDspHelper.dumpAllDspData(pw, "  ")
        }
    }

    /**
     * Effect requests go straight to EffectManager and its return value is passed back unchanged.
     */
    override fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        return mEffectManager.dispatchRequest(sync, what, data)
    }

    /**
     * Reads user and factory settings with defaults: beep on, GPS mix level 5, mode 0, gains 0.
     */
    private fun init() {
        mBackCarMuteLevel = mDataManager.getInt("data.set.system.backcar_mute", 0)
        mBeepSettingOn = mDataManager.getBoolean("data.set.system.beep", true)

        mGpsMixLevel = mDataManager.getInt("data.set.gps_mix_level", 5)
        mGpsMixMode = mDataManager.getInt("data.set.gps_sound_mode", 0)

        mAudioGainAll = mDataManager.getInt("data.factory.dsp.audio_gain_all", 0)
        mBeepVolumeGain = mDataManager.getInt("data.factory.dsp.beep_volume_gain", 0)
        // Each lookup uses a key taken from the same default map, so the default always exists for
        // it.
        for (key in DspDefine.DEFAULT_AUDIO_GAIN.keys) {
            mAnalogInputGains[key] = mDataManager.getInt(key, DspDefine.DEFAULT_AUDIO_GAIN[key]!!)
        }

        // Every analog boost type starts at 5 steps, which becomes 10 in the offset; ARM digital
        // and BT-talking boosts come from DspConfig.
        val defDBoost = 5
        mDVolBoosts[DVolBoostType.AUX] = defDBoost
        mDVolBoosts[DVolBoostType.DVD] = defDBoost
        mDVolBoosts[DVolBoostType.RADIO] = defDBoost
        mDVolBoosts[DVolBoostType.TV] = defDBoost
        mDVolBoosts[DVolBoostType.BT] = defDBoost
        mDVolBoosts[DVolBoostType.ARM_ANALOG] = defDBoost
        mDVolBoosts[DVolBoostType.ARM_DIGIT] = DspConfig.armDigitDvolBoost
        mDVolBoosts[DVolBoostType.ARM_BT_TALKING] = DspConfig.btTalkingDvolBoost
    }

    private fun initDsp() {
        mDspHelper.initDsp()
    }

    /**
     * Order: DSP data is read, the input config action is queued (it queues a sound pass), effects
     * are initialized, then a volume pass is queued.
     */
    private fun initDspData() {
        mEffectManager.readDspData()
        updateFactorySettingDspConfig()

        mEffectManager.initData()

        updateVolumeState()
    }

    /**
     * Leaves the BT mute timeout runnable queued; if it runs later it only clears the already
     * cleared flag and queues a volume pass.
     */
    private fun reset() {
        mDspInitComplete = false
        mBtRequestMcuMute = false
    }

    /**
     * Receives changes for the keys in sDataFilter and routes each to its handler.
     */
    private val mDataObserver = object : DataManager.IDataObserver {

        override fun onDataChange(key: String, newData: Any?, reason: String?, flags: Int) {
            // Any non-Int value becomes 0 for every case in the when below.
            val value = if (newData is Int) newData else 0

            // Gain keys are consumed here and skip the when.
            if (handleAudioGainChanged(key, newData)) {
                //do nothing
            } else {
                when (key) {
                    "data.factory.dsp.beep_volume_gain" -> onBeepVolumeGain(value)
                    "data.factory.audio.audio_ic_type" -> {
                        // Reapplies the input config only on a real change, which also queues a
                        // sound pass.
                        if (mAudioIcType != value) {
                            mAudioIcType = value
                            updateFactorySettingDspConfig()
                        }
                    }
                    "data.factory.audio.bu32107_analog_source_switch_mute_type" -> {
                        if (mAnalogSourceSwitchMuteType != value) {
                            mAnalogSourceSwitchMuteType = value
                        }
                    }
                    "data.set.gps_sound_mode" -> onGpsMixModeChanged(value)
                    "data.set.system.backcar_mute" -> mBackCarMuteLevel = value
                    "state.main.acc" -> onAccStateChanged(value)
                    "data.set.gps_mix_level" -> onGpsMixLevelChanged(value)
                    "state.main.mute" -> updateVolumeState()
                    "data.set.system.beep" -> mBeepSettingOn = value != 0
                    "state.main.power" -> onPowerStateChanged(value)
                    "data.factory.audio.bu32107_audio_input_selector" -> {
                        if (mAudioInputConfig != value) {
                            mAudioInputConfig = value
                            updateFactorySettingDspConfig()
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * 处理音量变化
     * @param key
     * @param value
     * @return true：音量变化已经处理 false：没有处理
     */
    private fun handleAudioGainChanged(key: String, value: Any?): Boolean {
        // Catches both the global gain and per-input gains; a non-Int value falls through and
        // returns false.
        if (key.startsWith("data.factory.dsp.audio_gain_") && value is Int) {
            // onAudioGainAll queues a volume pass too; updateCallback replaces it, so one pass
            // runs.
            if (key == "data.factory.dsp.audio_gain_all") {
                onAudioGainAll(value)
            } else {
                // Stored even for keys absent from the defaults, though getAnalogInputGain only
                // reads AnalogInputGainType keys.
                mAnalogInputGains[key] = value
            }
            updateVolumeState()
            return true
        }
        return false
    }

    /**
     * Ignores repeated values; a change queues a volume pass that applies the clamped gain.
     */
    private fun onAudioGainAll(value: Int) {
        if (mAudioGainAll != value) {
            mAudioGainAll = value
            updateVolumeState()
        }
    }

    /**
     * Beep gain goes straight to DspHelper, with no volume pass.
     */
    private fun onBeepVolumeGain(value: Int) {
        if (mBeepVolumeGain != value) {
            mBeepVolumeGain = value
            mDspHelper.setBeepVolumeGain(value)
        }
    }

    /**
     * A mode change alters both mix routing and volume; this queues only a volume pass, while
     * EVENT_GPS_SOUND_MODE_CHANGED queues the sound pass.
     */
    private fun onGpsMixModeChanged(mode: Int) {
        if (mGpsMixMode != mode) {
            mGpsMixMode = mode
            updateVolumeState()
        }
    }

    /**
     * The level is used only in the mix reduction formula of the volume pass.
     */
    private fun onGpsMixLevelChanged(level: Int) {
        if (mGpsMixLevel != level) {
            mGpsMixLevel = level
            updateVolumeState()
        }
    }

    /**
     * Acts only on a real ACC transition: on restarts the DSP and queues a sound pass 1 s later,
     * off clears the init flag and BT mute and shuts the DSP down.
     */
    private fun onAccStateChanged(state: Int) {
        if (setAccState(state)) {
            val accOn = GlobalValue.MainInfo.State.fromInt(state).toBoolean()
            if (DebugConfig.AUDIO_DEBUG) Log.e(TAG, "onAccStateChanged: accOn=$accOn, volume=$mMainVolume")
            if (accOn) {
                initDsp()
                // This delayed lambda is a new object each time, so it is not coalesced with
                // mUpdateSoundStateRunnable.
                mWorkHandler.postDelayed({
                    updateSoundState()
                }, 1000)
            } else {
                reset()
                mDspHelper.shutdown()
            }
        }
    }

    /**
     * A power change only affects mute, so a volume pass is enough.
     */
    private fun onPowerStateChanged(powerState: Int) {
        if (DebugConfig.AUDIO_DEBUG) Log.e(TAG, "onPowerStateChanged: powerOn=$powerState")
        if (setPowerState(powerState)) {
            updateVolumeState()
        }
    }

    /**
     * Duration is in units of 10 ms, so 50 mutes for 500 ms; a new request restarts the timer.
     */
    private fun onBtRequestMcuMute(type: Int, duration: Int) {
        mBtRequestMcuMute = true
        updateVolumeState()
        mWorkHandler.updateCallbackDelayed(mBtRequestMcuMuteTimeoutAction, (duration * 10).toLong())
    }

    /**
     * Ends the BT mute and queues a volume pass to restore output.
     */
    private val mBtRequestMcuMuteTimeoutAction = Runnable {
        mBtRequestMcuMute = false
        updateVolumeState()
    }

    /**
     * Queues a sound pass only when the request actually changes.
     */
    private fun onRequestTempArmChannel(on: Boolean) {
        if (mRequestTempArmChannel != on) {
            mRequestTempArmChannel = on
            updateSoundState()
        }
    }

    /**
     * Keys are handled only when mainInfo reports the BU32107 IC type; other keys are ignored.
     */
    private fun onCarKey(carKey: Int) {
        when (mMainInfo.audioIcType) {
            FactorySettingDefine.AUDIO_IC_TYPE_BU32107 -> {
                when (carKey) {
                    CarKeyDefine.KEY_EQ -> { // EQ键
                        val enterUi = mDataManager.getBoolean(
                            "data.factory.eq_key_enter_ui", true
                        )
                        // When the EQ key should open the UI and APP_ID_AudioSetting is not resumed,
                        // the key only opens it. Otherwise it changes EQ.
                        if (enterUi) {
                            // Checks which app is in front so a first EQ press opens the audio
                            // settings app instead of changing EQ.
                            val resumeApp = mAppManager.getResumedApp()
                            if (resumeApp != AppDefine.APP_ID_AudioSetting) {
                                EventSender.sendEnterApp(AppDefine.APP_ID_AudioSetting, AppManager.APP_START_PanelButton, "dsp")
                                return
                            }
                        }
                        mEffectManager.onEqKey()
                    }
                    CarKeyDefine.KEY_LOUD -> { // 响度键
                        mEffectManager.onLoudKey()
                    }
                }
            }
        }
    }

    /**
     * Runs the volume pass right away on the calling thread instead of queuing it; it still waits
     * for DSP init like a queued pass.
     */
    private fun onMcuRequestDspMute(muteType: Int) {
        if (DebugConfig.AUDIO_DEBUG) Log.e(TAG, "onMcuRequestDspMute: mMuteType=$mMuteType, muteType=$muteType")
        if (mMuteType != muteType) {
            mMuteType = muteType
            handleVolumeStateChanged()
        }
    }

    /**
     * Calls the volume pass directly so the mute reaches the DSP before setChannel starts its next
     * sleep.
     */
    private fun setSwitchChannelMute(type: ChannelMuteType) {
        if (mSwitchChannelMute != type) {
            mSwitchChannelMute = type
            handleVolumeStateChanged()
        }
    }

    /**
     * Drops the beep when the setting is off or the previous accepted beep was 50 ms or less ago.
     */
    private fun onBeep() {
        if (!mBeepSettingOn) {
            return
        }
        if (checkCanBeep()) {
            mLastBeepTime = SystemClock.uptimeMillis()
            mWorkHandler.post(mBeepAction)
        }
    }

    /**
     * Beeps at 0, 30 and 60 ms: the 30 ms one is dropped, the 60 ms one plays because 60 - 0 > 50.
     */
    private fun checkCanBeep(): Boolean {
        return SystemClock.uptimeMillis() - mLastBeepTime > 50
    }

    /**
     * Rechecks the setting because it may change between posting and running.
     */
    private val mBeepAction = Runnable {
        if (!mBeepSettingOn) {
            return@Runnable
        }
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "mBeepAction...")
        // Beep on/off config is sent only when not mixing or when ARM uses the analog input.
        if (!mMixState || armInAnalogChannel()) {
            mDspHelper.beepOnConfig()
            mDspHelper.beepOffConfig(50)
        }
        // Pulses the trigger: on now, off after 50 ms.
        mDspHelper.setBeepTrigger(true, 0)
        mDspHelper.setBeepTrigger(false, 50)
    }

    private fun onBtTelStateChanged() {
        updateSoundState()
    }

    /**
     * Returns true only on a real change, so repeated ACC reports do not restart the DSP.
     */
    private fun setAccState(state: Int): Boolean {
        val newState = GlobalValue.MainInfo.State.fromInt(state)
        if (mAccState != newState) {
            mAccState = newState
            return true
        }
        return false
    }

    private fun setPowerState(state: Int): Boolean {
        val newState = GlobalValue.MainInfo.State.fromInt(state)
        if (mPowerState != newState) {
            mPowerState = newState
            return true
        }
        return false
    }

    private fun onGpsSoundModeChanged() {
        updateSoundState()
    }

    /**
     * arg2 is the change type; only non-zero types may change the source.
     */
    private fun onMcuAppChanged(appId: Int, type: Int) {
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "onMcuAppChanged: type=$type, ${mAppManager.getAppInfo(appId)}")
        // Type 0 does not change the source, but APP_ID_BackCar still triggers a volume update.
        if (type != 0) {
            if (setSourceApp(appId)) {
                updateSoundState()
            }
        }
        // Back-car entry or exit changes the back-car mute or reduction, so it needs a volume pass
        // even when the source is unchanged.
        if (appId == AppDefine.APP_ID_BackCar) {
            updateVolumeState()
        }
    }

    /**
     * 设置当前输入通道
     * @param appId
     */
    private fun setSourceApp(appId: Int): Boolean {
        // Accepts only source or GPS apps and returns true only when the current source changes;
        // others are logged and ignored.
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "setSourceApp: mCurSource=$mCurSource")
        if (AppDefine.isSource(appId) || AppDefine.isGps(appId)) {
            if (mCurSource != appId) {
                mLastSource = mCurSource
                mCurSource = appId
                return true
            }
        } else {
            Log.e(TAG, "setSourceApp: no source")
        }
        return false
    }

    /**
     * ARM是否有导航或语音播报声音
     * @param asrCount
     * @param navCount
     */
    private fun onArmSoundStateChanged(asrCount: Int, navCount: Int) {
        // Counts become flags, so 2 navigation streams and 0 voice streams give GPS on and voice
        // off.
        val gpsSoundOn = navCount > 0
        val thirdSoundOn = asrCount > 0

        if (setArmSoundState(gpsSoundOn, thirdSoundOn)) {
            updateSoundState()
        }
    }

    /**
     * Returns true if either flag changed; when voice is off after such a change it wakes a
     * CarPlay switch waiting in setChannel.
     */
    private fun setArmSoundState(gpsOn: Boolean, thirdSoundOn: Boolean): Boolean {
        if (mGpsSoundOn != gpsOn || mThirdSoundOn != thirdSoundOn) {
            mGpsSoundOn = gpsOn
            mThirdSoundOn = thirdSoundOn

            if (!thirdSoundOn) {
                synchronized(mThirdSoundOffSignal) {
                    Log.d(TAG, "setArmSoundState mThirdSoundOffSignal notify...")
                    mThirdSoundOffSignal.notifyAll()
                }
            }

            return true
        }
        return false
    }

    /**
     * Ignores reports that match both stored flags; otherwise stores them and queues a sound pass.
     */
    private fun on3GPhoneStateChanged(phoneOn: Boolean, armChannel: Boolean) {
        if (m3GPhoneOn == phoneOn && m3GPhoneArmChannel == armChannel) {
            return
        }
        m3GPhoneOn = phoneOn
        m3GPhoneArmChannel = armChannel
        updateSoundState()
    }

    /**
     * 更新声音输出通道
     */
    private fun updateSoundState() {
        // Replaces any pending sound pass, so several triggers before it runs give one pass.
        mWorkHandler.updateCallback(mUpdateSoundStateRunnable)
    }

    /**
     * Skips all work unless mAudioIcType is 1.
     */
    private val mUpdateSoundStateRunnable = Runnable {
        if (!isDspBU32107) {
            return@Runnable
        }
        handleSoundStateChanged()
    }

    /**
     * Snapshots state into locals, then applies the first matching rule: BT call, 3G call on ARM,
     * empty source, GPS sound, temporary ARM request, ARM sound-mode app, otherwise the current
     * source.
     */
    private fun handleSoundStateChanged() {
        if (!checkDspInitComplete()) {
            mWorkHandler.updateCallbackDelayed(mUpdateSoundStateRunnable, INIT_DELAYED.toLong())
            return
        }

        val lastSource = mLastSource
        val curSource = mCurSource
        // CarPlay here means ZLINK or JLINK; leaving one while voice plays selects the long switch
        // mute in setChannel.
        val lastSourceIsCarPlay = lastSource == AppDefine.APP_ID_SYNC_ZLINK || lastSource == AppDefine.APP_ID_SYNC_JLINK

        val isInBtTel = mMainInfo.isInBtTel

        val isGpsSoundSwitchMode = mGpsMixMode != 0
        val isEmptySource = curSource == AppDefine.APP_ID_EmptySource
        val appInfo = mAppManager.getAppInfo(mCurSource)
        val isArmSoundModeApp = appInfo != null && appInfo.isArmSoundMode()
        val isThirdSoundOn = mThirdSoundOn
        val isGpsSoundOn = mGpsSoundOn
        val requestTempArmChannel = mRequestTempArmChannel

        val arm3gOn = m3GPhoneOn && m3GPhoneArmChannel

        var needMix: Boolean
        var mixReduce: Boolean
        var channel: LogicChannel?
        if (DebugConfig.AUDIO_DEBUG) {
            Log.d(
                TAG, """onSoundStateChanged: BEFORE mCurSource=$curSource, 
                |isInBtTel=$isInBtTel, 
                |isGpsSoundSwitchMode=$isGpsSoundSwitchMode, 
                |isEmptySource=$isEmptySource, 
                |isGpsSoundOn=$isGpsSoundOn, 
                |isThirdSoundOn=$isThirdSoundOn, 
                |requestTempArmChannel=$requestTempArmChannel, 
                |arm3gOn=$arm3gOn, 
                |isArmSoundModeApp=$isArmSoundModeApp""".trimMargin()
            )
        }
        // During a BT call output goes to ARM when HFP audio is on ARM, otherwise to the BT input,
        // with no mix.
        if (isInBtTel) {
            channel = if (BtProxy.isHfpArmOut()) LogicChannel.ARM else LogicChannel.BT
            needMix = false
            mixReduce = true
        } else if (arm3gOn) {
            channel = LogicChannel.ARM
            needMix = false
            mixReduce = true
        } else if (isEmptySource) {
            channel = LogicChannel.ARM
            needMix = false
            mixReduce = true
        } else if (isGpsSoundOn) {
            // Navigation mixes over the current source only when the app is not ARM sound mode and
            // the mode is 0; otherwise output moves entirely to ARM.
            if (!isArmSoundModeApp) {
                if (!isGpsSoundSwitchMode) {
                    channel = getLogicChannelBySource(mCurSource)
                    needMix = true
                    mixReduce = true
                } else {
                    channel = LogicChannel.ARM
                    needMix = false
                    mixReduce = true
                }
            } else {
                channel = LogicChannel.ARM
                needMix = false
                mixReduce = true
            }
        } else if (requestTempArmChannel) {
            channel = LogicChannel.ARM
            needMix = false
            mixReduce = true
        } else if (isArmSoundModeApp) {
            channel = LogicChannel.ARM
            needMix = false
            mixReduce = true
        } else {//其他需要播报音时，声音通道为当前输入通道或仪表ARM
            // Sources missing from getLogicChannelBySource give a null channel; voice is mixed
            // without lowering the source.
            channel = getLogicChannelBySource(mCurSource)
            if (isThirdSoundOn) {
                needMix = true
                mixReduce = false
            } else {
                needMix = false
                mixReduce = true
            }
        }
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "onSoundStateChanged: AFTER channel=$channel, needMix=$needMix, mixReduce=$mixReduce")
        // Requests the switch mute on every pass; setChannel applies it only if the actual channel
        // changes.
        setChannel(channel, true, (lastSourceIsCarPlay && isThirdSoundOn));
        setMixState(needMix, mixReduce)

        // Mix state and channel just changed, so volume must be recomputed.
        updateVolumeState()
    }

    /**
     * Maps radio, DVD, TV family, AUX and BT apps to their inputs; any other id returns null.
     */
    private fun getLogicChannelBySource(source: Int): DspAudioDefine.LogicChannel? {
        when (source) {
            AppDefine.APP_ID_Radio -> return LogicChannel.RADIO
            AppDefine.APP_ID_DVD ->  return LogicChannel.DVD
            AppDefine.APP_ID_TV, AppDefine.APP_ID_DVBT, AppDefine.APP_ID_CMMB -> return LogicChannel.TV
            AppDefine.APP_ID_AUX -> return LogicChannel.AUX
            AppDefine.APP_ID_BT -> return LogicChannel.BT
        }
        return null
    }

    /**
     * Ignores repeated values; a new volume queues a volume pass.
     */
    private fun onVolumeChanged(volume: Int) {
        if (mMainVolume != volume) {
            mMainVolume = volume
            updateVolumeState()
        }
    }

    /**
     * 计算音量
     */
    internal fun updateVolumeState() {
        // Replaces any pending volume pass; EffectManager and other code here call this to request
        // a recompute.
        mWorkHandler.updateCallback(mUpdateVolumeRunnable)
    }

    /**
     * Skips all work unless mAudioIcType is 1.
     */
    private val mUpdateVolumeRunnable = Runnable {
        if (!isDspBU32107) {
            return@Runnable
        }
        handleVolumeStateChanged()
    }

    /**
     * Computes mute, level, boost offset and analog gain from the current channel and state, and
     * sends them to DspHelper.
     */
    private fun handleVolumeStateChanged() {
        if (!checkDspInitComplete()) {
            mWorkHandler.updateCallbackDelayed(mUpdateVolumeRunnable, INIT_DELAYED.toLong())
            return
        }
        val inBtTel = mMainInfo.isInBtTel
        val backCar = mMainInfo.isInBackCar

        val gpsSoundOn = mGpsSoundOn

        val powerOn = mPowerState.toBoolean()

        val mixOn = mMixState
        val mixReduce = mMixReduce

        // Navigation counts as ARM sound too, so an ARM channel stays audible while either plays.
        val thirdSoundOn = mThirdSoundOn || mGpsSoundOn
        val btRequestMcuMute = mBtRequestMcuMute

        // Bit 0 ACC, bit 1 app, bit 2 radio, as in mMuteType.
        val accMute = NumberUtils.testBit(mMuteType, 0)
        val mcuAppMute = NumberUtils.testBit(mMuteType, 1)
        val radioMute = NumberUtils.testBit(mMuteType, 2)

        // ARM selected with neither voice nor navigation sound playing is muted.
        val armMute = mInputConfig.logicChannel == LogicChannel.ARM && !thirdSoundOn
        val arm3gOn = m3GPhoneOn && m3GPhoneArmChannel
        val switchChannelMute = mSwitchChannelMute

        val logicChannel = mInputConfig.logicChannel
        val actualChannel = mInputConfig.actualChannel
        if (DebugConfig.AUDIO_DEBUG) {
            Log.d(
                TAG, """onVolumeStateChanged: BEFORE mMuteType=$mMuteType, 
                |accMute=$accMute, 
                |mcuAppMute=$mcuAppMute,
                |mMainInfo.isMute=${mMainInfo.isMute},
                |armMute=$armMute, 
                |switchChannelMute=$switchChannelMute, 
                |logicChannel=$logicChannel, 
                |actualChannel=$actualChannel, 
                |mThirdSoundOn=$mThirdSoundOn, 
                |mGpsSoundOn=$gpsSoundOn""".trimMargin()
            )
        }
        // ACC mute applies in every case; app mute is lifted during navigation, a BT call or a 3G
        // call on ARM.
        val mcuMute = accMute || (mcuAppMute && !gpsSoundOn && !inBtTel && !arm3gOn)
        // Any switch mute forces mute; otherwise the MCU mute decides.
        val switchChannelMuted = if (switchChannelMute === ChannelMuteType.MuteNone) mcuMute else true
        var mute = (armMute && !inBtTel && !arm3gOn) || switchChannelMuted
        // Global mute and the BT request add to the mute.
        mute = mute or mMainInfo.isMute
        mute = mute or btRequestMcuMute

        val mainVolume = mMainVolume
        val all = mAudioGainAll.coerceIn(-5, 5)
        var volume = mainVolume
        var isAnalogChannel = false

        var dboostType: DVolBoostType? = null
        var analogInputGain = 0
        // A null channel skips gain and boost, but a BT call below still sets the boost type.
        if (logicChannel != null && actualChannel != null) {
            if (actualChannel.isAnalog) {
                analogInputGain = getAnalogInputGain(logicChannel)
                dboostType = getDBoostTypeByChannel(logicChannel, actualChannel)
                // Factor = min + level/10 * (1 - min). With min 175 (0.175) and level 5 the factor
                // is 0.5875, so volume 20 becomes round(11.75) = 12; level 10 leaves it unchanged.
                if (mixOn && mixReduce) {
                    // Minimum mix volume in thousandths, read from a system property with default
                    // 175.
                    val minVol = SystemProperties.getInt("car.dsp_min_mix_vol", 175)
                    val minMixVolDivideValue = minVol / 1000.0f

                    val mixLevelDivideValue = mGpsMixLevel / 10.0f

                    val floatValue = minMixVolDivideValue + mixLevelDivideValue * (1.0f - minMixVolDivideValue)

                    val newVolume = Math.round(mainVolume * floatValue)
                    if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "mGpsMixLevel=" + mGpsMixLevel + ", minMixVol=" + minMixVolDivideValue + ", mixPercent=" + floatValue + ", volume=" + mainVolume + ", newVolume=" + newVolume)
                    volume = newVolume
                }

                isAnalogChannel = true
            } else {
                // Digital inputs take the ARM digital boost with no analog gain.
                dboostType = DVolBoostType.ARM_DIGIT
            }
        }


        // A BT call overrides the boost type whatever the channel.
        if (inBtTel) {
            dboostType = DVolBoostType.ARM_BT_TALKING
        }
        
        // Back-car rules apply only without a BT call, navigation or 3G call on ARM.
        if (backCar && (inBtTel.not() && gpsSoundOn.not() && arm3gOn.not())) {
            when (mBackCarMuteLevel) {
                0 -> {
                }
                1 -> mute = true
                else -> {
                    // For level 20: level 5, so round(v * 0.5 * 0.8) is removed; volume 20 drops
                    // by 8 to 12.
                    val level = mBackCarMuteLevel - 15
                    var mainVol = volume
                    mainVol -= Math.round(mainVol * (level / 10.0f) * 0.8f)
                    volume = mainVol
                }
            }
        }
        
        // Power off mutes unless a BT call or 3G call on ARM is active.
        if (powerOn.not() && inBtTel.not() && arm3gOn.not()) {
            mute = true
        }
        
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, """onVolumeStateChanged: AFTER powerOn=$powerOn, 
                |mMute=$mMuteState, 
                |mute=$mute, 
                |volume=$volume, 
                |mixOn=$mixOn, 
                |mixReduce=$mixReduce, 
                |mixVolume=$mainVolume, 
                |dboostType=$dboostType, 
                |audioGainAll=$all
                |analogInputGain=$analogInputGain""".trimMargin())

        // shutdownMute is sent only when the mute decision flips, with true for ACC mute or an
        // analog switch mute.
        if (setMuteState(mute)) {
            mDspHelper.shutdownMute(accMute || switchChannelMute === ChannelMuteType.MuteAnalog)
        }

        // Radio mute silences only the RADIO channel; other channels keep their volume.
        setMainVolume(if (mute || (radioMute && logicChannel == LogicChannel.RADIO)) 0 else volume, false)
        // The mix volume uses the main volume before mix and back-car reduction.
        setGpsMixVolume(if (mute) 0 else mainVolume)
        
        if (dboostType != null) {
            val boost = getDBoostByType(dboostType)
            if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "setDVolBoost all=$all, db=$boost")
            // Offset = clamped gain + 2 per boost step; gain 2 with boost 5 gives 12.
            val offset = all + boost * 2
            mDspHelper.setDVolBoostOffset(offset)
        }

        // Analog gain is sent only for analog inputs.
        if (isAnalogChannel) {
            mDspHelper.setAnalogInputGain(analogInputGain)
        }
        
        // Stored even when the output was muted to 0.
        mActualVolume = volume
    }

    /**
     * Sends the mix volume, then a second offset from the ARM analog or digital boost chosen by
     * the input config index.
     */
    private fun setGpsMixVolume(mixVolume: Int) {
        mDspHelper.setGpsVolume(mixVolume)

        //组合音量：AllGain + dboostSR
        val all = mAudioGainAll.coerceIn(-5, 5)
        val dBoost = if (armInAnalogChannel()) getDBoostByType(DVolBoostType.ARM_ANALOG) else getDBoostByType(DVolBoostType.ARM_DIGIT)
        // Gain -1 with boost 5 gives -1 + 10 = 9.
        val dBoostSR = all + dBoost * 2

        mDspHelper.setDVolBoostSROffset(dBoostSR)
    }

    private fun setMainVolume(level: Int, force: Boolean) {
        mDspHelper.setMainVolume(level, force)
    }

    private fun setMixState(mixOn: Boolean, mixReduce: Boolean) {
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "setMixState: mixOn=$mixOn, mixReduce=$mixReduce")
        // A change of either flag resends the mix mode, even when only mixReduce changed.
        if (mMixState != mixOn || mMixReduce != mixReduce) {
            mMixState = mixOn
            mMixReduce = mixReduce

            setMixMode(mixOn)
        }
    }

    /**
     * Returns true only when the stored mute state changes.
     */
    private fun setMuteState(mute: Boolean): Boolean {
        if (mMuteState != mute) {
            mMuteState = mute
            return true
        }
        return false
    }

    /**
     * Read from EffectManager's DSP data each time.
     */
    val soundField: SoundField
        get() = mEffectManager.mDspData.soundField

    /**
     * Property names end with the step number: 0, 1 or 2.
     */
    private fun getMuteDelay(type: Int, def: Int): Int {
        return SystemProperties.getInt("persist.car.dsp_mute_delay" + type, def)
    }

    /**
     * 设置输出通道
     */
    private fun setChannel(
        channel: LogicChannel?,
        switchChannelMute: Boolean,
        carplaySpecialSwitch: Boolean,
    ) {
        // Both input config fields are updated before any sleep, so a volume pass run in between
        // sees the new channel.
        mInputConfig.logicChannel = channel
        val curr = logicToActualChannel(channel)
        Log.d(TAG, "setChannel: logicChannel=$channel, curr=$curr")
        val last = mInputConfig.actualChannel
        mInputConfig.actualChannel = curr

        // delay1 defaults to 3000 ms for the CarPlay case and 200 ms otherwise; a system property
        // can override each delay.
        val muteTimeAfterCarplay: Int = if (carplaySpecialSwitch) CARPLAY_SPECIAL_ANALOG_MUTE_TIME else DEF_ANALOG_MUTE_TIME

        // Only a real change of actual channel with muting requested runs the sequence: wait
        // delay0, set switch mute, wait delay1, switch, wait delay2, clear mute; with defaults 100
        // + 200 + 200 ms.
        if (last != curr && switchChannelMute) {
            val delay0 = getMuteDelay(0, 100)
            val delay1 = getMuteDelay(1, muteTimeAfterCarplay)
            val delay2 = getMuteDelay(2, 200)
            // Only analog-to-analog switches use the configurable mute type; any switch involving
            // a digital or null channel uses MuteDigit.
            val isAnalogSwitch = last != null && last.isAnalog && curr != null && curr.isAnalog
            Log.d(TAG, "setChannel last=$last, curr=$curr, isAnalogSwitch=$isAnalogSwitch, delay0=$delay0, delay1=$delay1, delay2=$delay2")

            SystemHelper.sleep(delay0.toLong())
            val switchChannel = if (mAnalogSourceSwitchMuteType == 1)
                ChannelMuteType.MuteDigit else ChannelMuteType.MuteAnalog;
            setSwitchChannelMute(if (!isAnalogSwitch)
                ChannelMuteType.MuteDigit else switchChannel)

            // Waits 200 ms, then up to delay1 - 200 ms (2800 by default) for voice sound to stop,
            // then 100 ms more.
            if (carplaySpecialSwitch) {
                try {
                    SystemHelper.sleep(200);
                    synchronized(mThirdSoundOffSignal) {
                        if (mThirdSoundOn) {
                            Log.d(TAG, "setChannel mThirdSoundOffSignal wait...");
                            // setArmSoundState's notifyAll ends this wait early when voice sound
                            // stops.
                            mThirdSoundOffSignal.wait((delay1 - 200).toLong());
                            Log.d(TAG, "setChannel mThirdSoundOffSignal wait end...");
                        }
                    }
                    SystemHelper.sleep(100.toLong());
                } catch (e: InterruptedException) {
                    e.printStackTrace();
                }
            } else {
                SystemHelper.sleep(delay1.toLong())
            }

            mDspHelper.setChannel(curr)
            SystemHelper.sleep(delay2.toLong());
            setSwitchChannelMute(ChannelMuteType.MuteNone);
        } else {
            // Without a change or without mute, the channel is sent at once, even if it is the
            // same.
            mDspHelper.setChannel(curr)
        }
    }

    /**
     * Maps each logic channel to a DSP input; ARM uses A3 when the input config index is 2 and D1
     * otherwise.
     */
    private fun logicToActualChannel(logicChannel: LogicChannel?): DspAudioDefine.ActualChannel? {
        if (logicChannel == null) {
            return null
        }
        return when (logicChannel) {
                LogicChannel.ARM -> if (armInAnalogChannel()) ActualChannel.A3 else ActualChannel.D1
                LogicChannel.RADIO -> ActualChannel.A5
                LogicChannel.DVD -> ActualChannel.A2
                LogicChannel.TV -> ActualChannel.A4
                LogicChannel.AUX -> ActualChannel.A1
                // BT shares A3 with ARM analog.
                LogicChannel.BT -> ActualChannel.A3
        }
    }

    /**
     * ARM analog uses the analog mix mode; otherwise the analog-digital mix mode.
     */
    private fun setMixMode(mixOn: Boolean) {
        if (armInAnalogChannel()) {
            mDspHelper.setAnalogMixMode(mixOn)
        } else {
            mDspHelper.setAnalogDigitalMixMode(mixOn)
        }
    }

    /**
     * ARM looks up the BT gain key, as BT does; a missing stored gain gives 0.
     */
    private fun getAnalogInputGain(logicChannel: LogicChannel?): Int {
        if (logicChannel == null) return 0

        val type = when (logicChannel) {
            LogicChannel.ARM -> AnalogInputGainType.BT
            LogicChannel.AUX -> AnalogInputGainType.AUX
            LogicChannel.DVD -> AnalogInputGainType.DVD
            LogicChannel.RADIO -> AnalogInputGainType.RADIO
            LogicChannel.TV -> AnalogInputGainType.TV
            LogicChannel.BT -> AnalogInputGainType.BT
        }
        val result = mAnalogInputGains[type.dataKey]
        return result ?: 0
    }

    /**
     * A type absent from mDVolBoosts gives 0.
     */
    private fun getDBoostByType(type: DVolBoostType): Int {
        var result: Int? = mDVolBoosts.get(type)
        if (result == null) {
            result = 0;
        }
        return result
    }

    /**
     * Null for a null channel; ARM splits into analog or digital by the actual channel.
     */
    private fun getDBoostTypeByChannel(logicChannel: LogicChannel?, actualChannel: ActualChannel?): DVolBoostType? {
        if (logicChannel == null || actualChannel == null) {
            Log.e(TAG, "getDBoostTypeByChannel ERROR logicChannel=$logicChannel, actualChannel=$actualChannel")
            return null
        }
        var type: DVolBoostType? = null
        when (logicChannel) {
            LogicChannel.ARM ->
                if (actualChannel.isAnalog) {
                    type = DVolBoostType.ARM_ANALOG
                } else {
                    type = DVolBoostType.ARM_DIGIT
                }
            LogicChannel.RADIO -> type = DVolBoostType.RADIO
            LogicChannel.DVD -> type = DVolBoostType.DVD
            LogicChannel.TV -> type = DVolBoostType.TV
            LogicChannel.AUX -> type = DVolBoostType.AUX
            LogicChannel.BT -> type = DVolBoostType.BT
        }
        return type
    }

    /**
     * 测试接口，设置主音量(dB)
     */
    fun setMainVolumeDbTest(db: Int) {
        // The four test calls write to DspHelper directly and change no field here.
        mDspHelper.setVolumeDbTest(db)
    }

    /**
     * 测试接口，设置数字mix音量(dB)
     */
    fun setDigitalMixVolumeTest(db: Int) {
        mDspHelper.setDigitalMixVolumeTest(db)
    }

    /**
     * 测试接口，设置模拟输入增益(dB)
     */
    fun setAnalogInputGainTest(db: Int) {
        mDspHelper.setAnalogInputGain(db)
    }

    /**
     * 测试接口，设置数字音量dBoost
     */
    fun setDigitalVolumeBoostDbTest(db: Int) {
        mDspHelper.setDVolBoostOffset(db)
    }

    private fun onAudioFocusChanged(focusChange: Int) {

    }

    /**
     * Replaces any pending factory config action, so repeated setting changes apply once.
     */
    private fun updateFactorySettingDspConfig() {
        mWorkHandler.updateCallback(mOnFactorySettingConfigAction)
    }

    /**
     * Dispatches hub events by code; the meaning of arg1 and arg2 depends on the event.
     */
    private val mEventReceiver = object : EventReceiver() {

        override fun onEvent(event: EventHub.Event) {
            super.onEvent(event)

            val arg1 = event.arg1
            val arg2 = event.arg2

            when (event.what) {
                EventCode.EVENT_MCU_APP_CHANGED -> onMcuAppChanged(arg1, arg2)
                EventCode.EVENT_ARM_SOUND_STATE_CHANGED -> onArmSoundStateChanged(arg1, arg2)
                EventCode.EVENT_VOLUME_CHANGED,
                EventCode.EVENT_MCU_VOLUME_CHANGED -> onVolumeChanged(arg1)
                EventCode.EVENT_AUDIO_GAIN_CHANGED -> onAudioFocusChanged(arg1)
                EventCode.EVENT_GPS_SOUND_MODE_CHANGED -> onGpsSoundModeChanged()
                EventCode.EVENT_BT_TEL_STATE -> onBtTelStateChanged()
                // arg1 is the new MCU mute bit field.
                EventCode.EVENT_MCU_REQUEST_DSP_MUTE -> onMcuRequestDspMute(arg1)
                EventCode.EVENT_SEND_MCU_BEEP,
                EventCode.EVENT_MCU_REQUEST_DSP_BEEP -> {
                    if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "onBeep type=${event.what}")
                    onBeep()
                }
                // A reboot event tears down the same way as onDestroy, on the work thread, because
                // a listener must not unregister from inside onEvent.
                EventCode.EVENT_REBOOT -> mWorkHandler.post { onDestroy() }
                EventCode.EVENT_DSP_HANDLE_CAR_KEY -> onCarKey(arg1)
                // arg1 is the mute type, arg2 the duration in 10 ms units.
                EventCode.EVENT_BT_REQUEST_MCU_MUTE -> onBtRequestMcuMute(arg1, arg2)
                // Non-zero args become true: arg1 phone on, arg2 on ARM channel.
                EventCode.EVENT_3G_PHONE_STATE -> on3GPhoneStateChanged(
                    arg1 != 0,
                    arg2 != 0
                )
                EventCode.EVENT_REQUEST_TEMP_ARM_CHANNEL -> {
                    onRequestTempArmChannel(arg1 != 0)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Applies the stored input selector: an out-of-range index does nothing, so neither the static
     * index nor the channel changes.
     */
    private val mOnFactorySettingConfigAction = Runnable {
        val index = mAudioInputConfig

        if (index >= 0 && index < DspAudioDefine.getAudioInputSelectionSize()) {

            val configAry = DspAudioDefine.getAudioInputSelectionItem(index)

            // The digital input config is sent unless byte 1 of the item equals 0x80; the index is
            // stored either way.
            if (NumberUtils.getByteValue(configAry, 1) != 0x80) {
                mDspHelper.setDigitalInputConfig(configAry)
            }

            // Stored in the static field read by armInAnalogChannel, so index 2 changes ARM
            // routing, mix mode and beep behavior.
            sAudioInputConfigIndex = index

            // The ARM actual channel may change with the index, so the sound pass must run again.
            updateSoundState()
        }
    }

    /**
     * Carries only runnables; handleMessage does nothing.
     */
    private class WorkHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {

        }

        /**
         * Removing before posting keeps at most one queued copy of each runnable.
         */
        fun updateCallback(r: Runnable): Boolean {
            removeCallbacks(r)
            return post(r)
        }

        /**
         * A new delay replaces an earlier pending one for the same runnable.
         */
        fun updateCallbackDelayed(r: Runnable, delay: Long) {
            removeCallbacks(r)
            postDelayed(r, delay)
        }
    }

    /**
     * Gate for both passes; false makes them repost after INIT_DELAYED.
     */
    private fun checkDspInitComplete(): Boolean {
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "checkDspInitComplete: $mDspInitComplete")
        return mDspInitComplete
    }

    /**
     * True only when the factory IC type stored here is 1.
     */
    val isDspBU32107: Boolean
        get() = mAudioIcType == 1

    companion object {

        private val TAG = "Car-DspManager"

        /**
         * 获取默认的静音时间
         */
        private val DEF_ANALOG_MUTE_TIME = 200

        /**
         *  carplay有特殊处理
         */
        private val CARPLAY_SPECIAL_ANALOG_MUTE_TIME = 3000

        /**
         * Static, so it is shared by every instance and read by armInAnalogChannel.
         */
        private var sAudioInputConfigIndex = 0

        /**
         * Keys the data observer is registered for; the audio_gain_ entry is a prefix matched in
         * handleAudioGainChanged.
         */
        private val sDataFilter = arrayOf(
                "state.main.acc",
                "state.main.power",
                "state.main.mute",
                "data.set.system.backcar_mute",
                "data.set.system.beep",
                "data.set.gps_mix_level",
                "data.set.gps_sound_mode",
                "data.factory.audio.bu32107_audio_input_selector",
                "data.factory.dsp.audio_gain_",
                "data.factory.dsp.audio_gain_all",
                "data.factory.dsp.beep_volume_gain",
                "data.factory.audio.audio_ic_type",
                "data.factory.audio.bu32107_analog_source_switch_mute_type"
        )

        /**
         * Retry delay in ms for passes that find the DSP not initialized.
         */
        private val INIT_DELAYED = 1000

        /**
         * 判断当前三方输出通道是否为ARM模拟
         *
         * @return true-ARM模拟 false-ARM数字
         */
        fun armInAnalogChannel(): Boolean = sAudioInputConfigIndex == 2
    }
}
