/*
 * Chooses and owns the DSP backend according to the factory audio IC type stored in DataManager,
 * and forwards requests and dumps to it. onCreate reads the current type, builds the backend at
 * once, then watches that single key. Later changes are coalesced into one main-looper message
 * that rebuilds the backend. Only the BU32107 type gets a CarDspManager, and any other type leaves
 * no backend.
 */
package android.car.server.dsp

import android.car.define.setting.FactorySettingDefine
import android.car.server.ServerBean
import android.car.server.data.DataManager
import android.car.server.dsp.bu32107.CarDspManager
import android.car.server.main.Global
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.io.FileDescriptor
import java.io.PrintWriter

/**
 * 调音代理
 */
class DspProxy : ServerBean {

    private var mAudioIcType: Int = 0

    /**
     * Rebuilds triggered by data changes all run here on the main looper, not in the observer
     * callback.
     */
    private val mMainHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_AUDIO_IC_TYPE_CHANGED) {
                onAudioIcTypeChanged()
            }
        }
    }

    private val mDataObserver = object : DataManager.IDataObserver {

        override fun onDataChange(key: String, value: Any?, reason: String?, flags: Int) {
            // A missing or non-Int value is read as 0.
            val valueInt: Int = if (value is Int) value else 0
            when (key) {
                "data.factory.audio.audio_ic_type" -> {
                    if (mAudioIcType != valueInt) {
                        mAudioIcType = valueInt
                        // Dropping any pending message first turns a burst of changes into one
                        // rebuild, which reads the latest mAudioIcType.
                        mMainHandler.removeMessages(MSG_AUDIO_IC_TYPE_CHANGED)
                        mMainHandler.sendEmptyMessage(MSG_AUDIO_IC_TYPE_CHANGED)
                    }
                }
            }
        }
    }

    var mImpl: DspManager? = null

    override fun onCreate() {
        val dm = DataManager.instance
        mAudioIcType = dm.getInt("data.factory.audio.audio_ic_type", 0)
        onAudioIcTypeChanged()
        dm.addDataObserver(TAG, mDataObserver, sDataFilter, DataManager.FILTER_DEFAULT)
    }

    override fun onDestroy() {
    }

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {
        mImpl?.dump(fd, pw, args)
    }

    private fun onAudioIcTypeChanged() {
        // The old backend is always destroyed first, even when the type still selects BU32107, so
        // each call creates a fresh CarDspManager.
        mImpl?.onDestroy()
        // 1: BU32107
        mImpl = if (mAudioIcType != FactorySettingDefine.AUDIO_IC_TYPE_BU32107) {
            null
        } else {
            CarDspManager(Global.context)
        }
        mImpl?.onCreate()
    }

    fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        // Returns 0 when no backend is selected.
        return if (mImpl == null) 0 else mImpl!!.dispatchRequest(sync, what, data)
    }

    companion object {

        const val TAG = "Car-DspProxy"

        private val sDataFilter = arrayOf("data.factory.audio.audio_ic_type")

        private const val MSG_AUDIO_IC_TYPE_CHANGED = 100
    }
}
