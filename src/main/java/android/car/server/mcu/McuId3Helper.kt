/*
 * Keeps a copy of music and MP4 playback state and forwards it to the MCU through SysMainSender,
 * but only when a factory flag allows it. onDataChanged is the entry point: each key updates one
 * or two fields, then calls the send method for its media type. That send carries the whole
 * current set of values for the type, not just the changed one. onMcuConnected must run when the
 * MCU link comes up; it reloads index, time and play state with sending held off, then sends one
 * set per media type. Music sends pass 1 as the first argument and MP4 sends pass 2.
 */
package android.car.server.mcu

import android.car.server.data.DataManager
import android.car.server.mcu.sender.SysMainSender
import android.os.Bundle

class McuId3Helper(private val mSysMainSender: SysMainSender) {

    companion object {
        private const val TAG = "Car-McuId3Helper"
    }

    /**
     * True only while onMcuConnected reloads state; every send method checks it, so the bulk
     * reload sends nothing.
     */
    private var mIsInitializing = false
    /**
     * Gate for all four send paths; while it is false, state is still tracked but nothing reaches
     * the MCU.
     */
    private var mSendId3ToMcu = false

    /**
     * Music values are always sent together, so a time update also resends index and play state.
     */
    private var mMusicIsPlaying = false
    private var mMusicCurr = 0
    private var mMusicTotal = 0
    private var mMusicCurrTime = 0
    private var mMusicTotalTime = 0
    private var mMusicDeviceType = 0

    /**
     * MP4 counterparts of the music fields, sent with 2 as the first argument.
     */
    private var mMp4IsPlaying = false
    private var mMp4Curr = 0
    private var mMp4Total = 0
    private var mMp4CurrTime = 0
    private var mMp4TotalTime = 0
    private var mMp4DeviceType = 0

    private val mDataManager: DataManager = DataManager.instance

    fun onMcuConnected() {
        mIsInitializing = true

        // Read here as a boolean, while onDataChanged accepts the same key only as an Int, where
        // any nonzero value turns sending on.
        mSendId3ToMcu = mDataManager.getBoolean("data.factory.send_id3_to_mcu", false)

        // Load the current state without sending; one update per media type follows
        onDataChanged("media.index", mDataManager.getBundle("media.index"))
        onDataChanged("media.time", mDataManager.getBundle("media.time"))
        onDataChanged("media.is_playing", mDataManager.getInt("media.is_playing", 0))

        onDataChanged("state.mp4.index", mDataManager.getBundle("state.mp4.index"))
        onDataChanged("state.mp4.time", mDataManager.getBundle("state.mp4.time"))
        onDataChanged("state.mp4.is_playing", mDataManager.getInt("state.mp4.is_playing", 0))

        // Cleared before the two final sends; while it is still set, both calls would send
        // nothing.
        mIsInitializing = false

        onMusicStateChanged()
        onMp4StateChanged()
    }

    /**
     * A value of the wrong type is ignored without touching state, and a null or unknown key does
     * nothing. Bundle reads use getInt, so a missing "curr" or "total" becomes 0.
     */
    fun onDataChanged(key: String?, value: Any?) {
        when (key) {
            "data.factory.send_id3_to_mcu" -> {
                if (value is Int) mSendId3ToMcu = value != 0
            }

            "media.index" -> {
                if (value is Bundle) {
                    mMusicCurr = value.getInt("curr")
                    mMusicTotal = value.getInt("total")
                    onMusicStateChanged()
                }
            }

            "media.time" -> {
                if (value is Bundle) {
                    mMusicCurrTime = value.getInt("curr")
                    mMusicTotalTime = value.getInt("total")
                    onMusicStateChanged()
                }
            }

            "media.is_playing" -> {
                if (value is Int) {
                    // Only exactly 1 counts as playing; 0, 2 or any other value is stored as not
                    // playing.
                    mMusicIsPlaying = value == 1
                    onMusicStateChanged()
                }
            }

            "media.device_type" -> {
                if (value is Int) {
                    mMusicDeviceType = value
                    // The device type goes out in its own message, apart from the playback info
                    // set.
                    onMusicDeviceTypeChanged()
                }
            }

            "state.mp4.index" -> {
                if (value is Bundle) {
                    mMp4Curr = value.getInt("curr")
                    mMp4Total = value.getInt("total")
                    onMp4StateChanged()
                }
            }

            "state.mp4.time" -> {
                if (value is Bundle) {
                    mMp4CurrTime = value.getInt("curr")
                    mMp4TotalTime = value.getInt("total")
                    onMp4StateChanged()
                }
            }

            "state.mp4.is_playing" -> {
                if (value is Int) {
                    mMp4IsPlaying = value == 1
                    onMp4StateChanged()
                }
            }

            "state.mp4.device_type" -> {
                if (value is Int) {
                    mMp4DeviceType = value
                    onMp4DeviceTypeChanged()
                }
            }
        }
    }

    private fun onMusicStateChanged() {
        if (!mIsInitializing && mSendId3ToMcu) {
            mSysMainSender.sendId3Info(
                1, mMusicIsPlaying, mMusicCurr, mMusicTotal,
                mMusicCurrTime, mMusicTotalTime
            )
        }
    }

    private fun onMusicDeviceTypeChanged() {
        if (!mIsInitializing && mSendId3ToMcu) {
            mSysMainSender.sendId3DeviceType(1, mMusicDeviceType)
        }
    }

    private fun onMp4StateChanged() {
        if (!mIsInitializing && mSendId3ToMcu) {
            mSysMainSender.sendId3Info(
                2, mMp4IsPlaying, mMp4Curr, mMp4Total,
                mMp4CurrTime, mMp4TotalTime
            )
        }
    }

    private fun onMp4DeviceTypeChanged() {
        if (!mIsInitializing && mSendId3ToMcu) {
            mSysMainSender.sendId3DeviceType(2, mMp4DeviceType)
        }
    }
}
