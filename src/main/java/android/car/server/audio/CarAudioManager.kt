/*
 * Tracks the main music-stream volume and mute, plus the counts of normal and navigation sound,
 * and forwards changes to the status bar, EventHub, DataManager and the MCU. System broadcasts
 * reach mAudioReceiver on the audio manager thread. EventHub events reach mEventReceiver once
 * onCreate has registered it. Both paths read and write the shared GlobalValue.mainInfo fields and
 * compare against them first, so repeated values send no duplicate notifications. After a media
 * server restart, the navigation sound settings are pushed again and the sound counts start from
 * zero.
 */
package android.car.server.audio

import android.car.server.CarServiceMain
import android.car.server.ServerBean
import android.car.server.app.AppManager
import android.car.server.bt.BtProxy
import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.eventhub.EventReceiver
import android.car.server.main.Global
import android.car.server.main.GlobalValue
import android.car.server.main.MainConfig
import android.car.server.phone_link.PhoneLinkHelper
import android.car.server.thread.ThreadFactory
import android.car.server.uevent.UeventManager
import android.car.server.utils.AudioHelper
import android.car.server.utils.NaviSoundConfig
import android.car.server.utils.SystemHelper
import android.car.utils.NumberUtils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import android.util.Log

import java.io.FileDescriptor
import java.io.PrintWriter

/**
 * Only the music stream is treated as the main volume; other streams in the broadcasts are
 * ignored.
 */
class CarAudioManager : ServerBean {

    companion object {
        private const val TAG = "Car-AudioManager"
        private const val CAR_ACTION_MEDIA_SERVER_DIED = "android.car.action.MEDIA_SERVER_DIED"
        private const val EXTRA_VOLUME_SET_FLAGS = "android.media.EXTRA_VOLUME_SET_FLAGS"
    }

    /**
     * This handler is passed to registerReceiver, so every mAudioReceiver callback runs on the
     * audio manager thread's looper.
     */
    private val mWorkHandler = Handler(ThreadFactory.getAudioManager().looper)
    /**
     * Holds the last known volume, mute, sound counts and sound state; each handler below checks
     * these before notifying anyone.
     */
    private val mMainInfo = GlobalValue.mainInfo
    private val mAppManager: AppManager

    private val mEventReceiver = object : EventReceiver() {
        override fun onEvent(event: EventHub.Event) {
            when (event.what) {
                EventCode.EVENT_BT_PHONE_ON_STATE_CHANGED, EventCode.EVENT_CARPLAY_PHONE_ON_STATE_CHANGED -> onPhoneOnStateChanged()
                EventCode.EVENT_GPS_SOUND_MODE_CHANGED -> refreshNaviSoundConfig(false)
                // Replaying the stored counts sends something only when the derived state differs
                // from the stored gpsSoundOn or gpsSoundState.
                EventCode.EVENT_FIRST_MCU_CONNECTED -> onArmSoundStateChanged(mMainInfo.normalSoundCount, mMainInfo.gpsSoundCount)
                EventCode.EVENT_ARM_SOUND_STATE_CHANGED -> onArmSoundStateChanged(event.arg1, event.arg2)
                EventCode.EVENT_RESUMED_APP_CHANGED -> onArmSoundStateChanged(mMainInfo.normalSoundCount, mMainInfo.gpsSoundCount)
                EventCode.EVENT_MCU_POWER_STATE -> {
                    // A nonzero power-state argument re-sends the current sound state as
                    // non-immediate; a NOT_INIT state still sends nothing.
                    if (event.arg1 != 0) {
                        notifyMcuSoundState(false)
                    }
                }
                else -> {}
            }
            super.onEvent(event)
        }
    }

    private val mAudioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                CAR_ACTION_MEDIA_SERVER_DIED -> {
                    Log.d(TAG, "onReceive CAR_ACTION_MEDIA_SERVER_DIED")
                    onMediaServerDied()
                }
                AudioManager.VOLUME_CHANGED_ACTION -> {
                    // Missing extras fall back to -1, and a stream of -1 never matches
                    // STREAM_MUSIC, so such intents are dropped.
                    val stream = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, -1)
                    val level = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_VALUE, -1)
                    val oldLevel = intent.getIntExtra(AudioManager.EXTRA_PREV_VOLUME_STREAM_VALUE, -1)
                    val flags = intent.getIntExtra(EXTRA_VOLUME_SET_FLAGS, 0)
                    if (DebugConfig.AUDIO_DEBUG) {
                        Log.d(TAG, "onReceive VOLUME_CHANGED_ACTION stream=$stream level=$level oldLevel=$oldLevel"
                                + ", flags=" + Integer.toHexString(flags))
                    }
                    if (stream == AudioManager.STREAM_MUSIC) {
                        onMainVolume(level, flags)
                    }
                }
                AudioManager.STREAM_MUTE_CHANGED_ACTION -> {
                    val stream = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, -1)
                    val muted = intent.getBooleanExtra(AudioManager.EXTRA_STREAM_VOLUME_MUTED, false)
                    val flags = intent.getIntExtra(EXTRA_VOLUME_SET_FLAGS, 0)
                    if (DebugConfig.AUDIO_DEBUG) {
                        Log.d(TAG, "onReceive STREAM_MUTE_CHANGED_ACTION "
                                + "stream=" + stream + " muted=" + muted)
                    }
                    if (stream == AudioManager.STREAM_MUSIC) {
                        onMainMute(muted, flags)
                    }
                }
            }
        }
    }

    /**
     * The broadcast receiver is registered here, so it is active from construction, while EventHub
     * events only start in onCreate.
     */
    constructor() {
        Log.e(TAG, "Constructor...")
        mAppManager = CarServiceMain.getAppManager()
        initAudioReceiver()
    }

    override fun onCreate() {
        Log.e(TAG, "onCreate...")
        EventHub.registerEventListener(mEventReceiver)
        // Forced, so the sound mode is applied even if NaviSoundConfig already holds that value.
        refreshNaviSoundConfig(true)
        val vol = AudioHelper.getVolume()
        // Seeding mainVol means a later broadcast carrying the same level is skipped by
        // onMainVolume.
        mMainInfo.mainVol = vol
        DataManager.instance.setInt("state.main.vol", vol, 0, DataManager.VALUE_REASON_MCU)
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy...")
        EventHub.unregisterEventListener(mEventReceiver)
    }

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {}

    private fun initAudioReceiver() {
        val filter = IntentFilter()
        filter.addAction(AudioManager.VOLUME_CHANGED_ACTION)
        filter.addAction(AudioManager.STREAM_MUTE_CHANGED_ACTION)
        filter.addAction(CAR_ACTION_MEDIA_SERVER_DIED)
        Global.context.registerReceiver(mAudioReceiver, filter, null, mWorkHandler)
    }

    private fun onMainVolume(volume: Int, flags: Int) {
        // Example: with mainVol 12, a broadcast level of 12 returns early; a level of 0 while
        // muted also returns, so mainVol keeps the level from before the mute.
        if (volume == 0 && mMainInfo.isMute
                || volume == mMainInfo.mainVol) {
            return
        }

        mMainInfo.mainVol = volume
        SystemHelper.setStatusBarVolume(mMainInfo.isMute, volume)
        // A change whose flags carry the marker tested by AudioHelper.hasMcuSetVolumeFlag sends no
        // EVENT_VOLUME_CHANGED, but still updates the status bar and DataManager.
        if (!AudioHelper.hasMcuSetVolumeFlag(flags)) {
            EventHub.sendEvent(EventCode.EVENT_VOLUME_CHANGED, volume, 0)
        }
        DataManager.instance.setInt("state.main.vol", volume, 0, DataManager.VALUE_REASON_MCU)
    }

    private fun onMainMute(mute: Boolean, flags: Int) {
        // Acts only on a real change, so a repeated mute broadcast sends nothing.
        if (mute != mMainInfo.isMute) {
            mMainInfo.isMute = mute
            SystemHelper.setStatusBarVolume(mute, mMainInfo.mainVol)
            if (!AudioHelper.hasMcuSetVolumeFlag(flags)) {
                EventHub.sendEvent(EventCode.EVENT_MUTE_CHANGED, if (mute) 1 else 0, 0)
            }
            DataManager.instance.setInt("state.main.mute", if (mute) 1 else 0, 0, DataManager.VALUE_REASON_MCU)
        }
    }

    /**
     * Rebuilds all navigation sound settings after a media server restart, then derives the sound
     * state again from zero counts.
     */
    private fun onMediaServerDied() {
        refreshNaviSoundConfig(true)
        NaviSoundConfig.setNaviPid(mAppManager.getGpsAppPid(), true)
        NaviSoundConfig.setNaviUid(mAppManager.getGpsAppUid(), true)
        // The hands-free flag is on if the BT HFP state is a call or the CarPlay phone is on.
        var telOn = BtProxy.get().getHfpState().isTelState()
        if (!telOn && !PhoneLinkHelper.getInstance().isCarPlayPhoneOn()) {
            telOn = false
        } else {
            telOn = true
        }
        NaviSoundConfig.setBtHfpOn(telOn)
        NaviSoundConfig.setPhoneOn(mMainInfo.isPhoneTalking)
        // Zeroing both counts makes the call below derive GPS_SOUND_STATE_NONE; coming from OTHER,
        // that is reported immediately.
        mMainInfo.normalSoundCount = 0
        mMainInfo.gpsSoundCount = 0
        CarServiceMain.getSocketServer().resetAudioTrackCount()
        UeventManager.getInstance().onMediaServerDied()
        onArmSoundStateChanged(mMainInfo.normalSoundCount, mMainInfo.gpsSoundCount)
    }

    protected fun refreshNaviSoundConfig(force: Boolean) {
        // Maps gpsSoundMode 0 to sound mode 2 and any other value to 1, for example 3 gives 1.
        NaviSoundConfig.setSoundMode(if (mMainInfo.gpsSoundMode == 0) 2 else 1, force)
    }

    private fun onPhoneOnStateChanged() {
        var btHfpOn = false
        // True while in a BT call; otherwise it follows the CarPlay phone state.
        if (!mMainInfo.isInBtTel) {
            btHfpOn = PhoneLinkHelper.getInstance().isCarPlayPhoneOn()
        } else {
            btHfpOn = true
        }
        NaviSoundConfig.setBtHfpOn(btHfpOn)
    }

    /**
     * Both arguments are counts, and only a value above zero counts as on. Example: normal 3 and
     * navi 1 give GPS; normal 2 and navi 0 give OTHER; 0 and 0 give NONE.
     */
    private fun onArmSoundStateChanged(normalOn: Int, naviOn: Int) {
        val gpsOn = naviOn > 0
        var armSoundOn = normalOn > 0

        mMainInfo.gpsSoundCount = naviOn
        mMainInfo.normalSoundCount = normalOn

        val soundState = if (gpsOn) AudioDefine.GPS_SOUND_STATE_GPS
        else if (armSoundOn) AudioDefine.GPS_SOUND_STATE_OTHER
        else AudioDefine.GPS_SOUND_STATE_NONE

        // gpsSoundOn is tracked apart from gpsSoundState, so a navigation on/off change is
        // reported even when the combined state is reported separately.
        if (mMainInfo.gpsSoundOn != gpsOn) {
            mMainInfo.gpsSoundOn = gpsOn
            notifyGpsSingleState(gpsOn)
        }

        if (mMainInfo.gpsSoundState != soundState) {
            // Only a switch from other sound to silence is reported immediately
            var immediately = false
            // Example: GPS to NONE or NONE to OTHER is sent with instant false.
            if (mMainInfo.gpsSoundState == AudioDefine.GPS_SOUND_STATE_OTHER
                    && soundState == AudioDefine.GPS_SOUND_STATE_NONE) {
                immediately = true
            }
            mMainInfo.gpsSoundState = soundState
            notifyMcuSoundState(immediately)
        }
    }

    /**
     * Reads the stored state, lets the test configuration override it, and sends it to the MCU
     * with a packed extra word.
     */
    private fun notifyMcuSoundState(instant: Boolean) {
        val gpsSoundState = mMainInfo.gpsSoundState
        var state = gpsSoundState
        if (DebugConfig.MCU_DEBUG) {
            Log.d(TAG, "notifyMcuSoundState $state")
        }
        // A state of -1 is GPS_SOUND_STATE_NOT_INIT, so nothing reaches the MCU before the first
        // real state.
        if (state == -1) {
            return
        }

        // Test modes override the state reported to the MCU
        when (MainConfig.ARM_SOUND_TEST) {
            // Mode 1 forces OTHER only while the current source is in arm sound mode. Mode 2
            // always forces OTHER, mode 3 forces NONE, and other values leave the state unchanged.
            1 -> if (mAppManager.isArmSoundMode(mAppManager.getCurrentSource())) {
                state = AudioDefine.GPS_SOUND_STATE_OTHER
            }
            2 -> state = AudioDefine.GPS_SOUND_STATE_OTHER
            3 -> state = AudioDefine.GPS_SOUND_STATE_NONE
        }

        // Uses the stored state, not the overridden one. cancel is 1 only when navigation sound is
        // off and the stored state is OTHER.
        val cancel = if (mMainInfo.gpsSoundOn) 0
        else if (gpsSoundState == AudioDefine.GPS_SOUND_STATE_OTHER) 1
        else 0

        // Packs two zero bytes, cancel and the instant flag into one int through
        // NumberUtils.makeIntByByte.
        val extraInfo = NumberUtils.makeIntByByte(0, 0, cancel, if (instant) 1 else 0)
        EventHub.sendEvent(EventCode.EVENT_TO_MCU_ARM_SOUND_STATE, state, extraInfo)
    }

    private fun notifyGpsSingleState(gpsOn: Boolean) {
        EventHub.sendEvent(EventCode.EVENT_TO_MCU_GPS_SOUND_STATE, if (gpsOn) 1 else 0, 0)
        // Stored with FLAG_FORCE_NOTIFY, so listeners are notified on each call that reaches this
        // line.
        DataManager.instance.setBoolean("state.main.gps_sound", gpsOn, DataManager.FLAG_FORCE_NOTIFY, "notify")
    }
}
