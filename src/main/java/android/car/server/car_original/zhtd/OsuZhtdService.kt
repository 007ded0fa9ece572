/*
 * Forwards a touch-interception state from the data manager to the car input manager. onCreate
 * registers an observer with a one-key filter and onDestroy removes that same observer. In
 * between, each Int value for that key becomes a flag that is passed on, and values of other types
 * are ignored.
 */
package android.car.server.car_original.zhtd

import android.car.server.CarServiceMain
import android.car.server.ServerBean
import android.car.server.data.DataManager
import android.os.SystemProperties
import android.util.Log
import java.io.FileDescriptor
import java.io.PrintWriter

class OsuZhtdService : ServerBean {

    companion object {
        private const val TAG = "Car-OsuZhtdService"

        @JvmStatic
        val instance: OsuZhtdService by lazy {
            OsuZhtdService()
        }

        /**
         * Read only on first access, so a later change to the system property has no effect in
         * this process; a missing property gives false.
         */
        private val ENABLE: Boolean by lazy {
            SystemProperties.getBoolean("car.enable_osu_zhtd", false)
        }

        @JvmStatic
        fun isEnable(): Boolean {
            return ENABLE
        }

        private const val KEY_NEED_INTERCEPT_TOUCH = "state.zhtd.need_intercept_touch"

        private val sDataFilter = arrayOf(
            KEY_NEED_INTERCEPT_TOUCH
        )
    }

    fun name() = "osu_zhtd_service"

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {
    }

    private val mDataObserver: DataManager.IDataObserver = object : DataManager.IDataObserver {
        override fun onDataChange(key: String, data: Any?, reason: String?, flags: Int) {
            when(key) {
                KEY_NEED_INTERCEPT_TOUCH ->{
                    if (data is Int) {
                        // Any nonzero Int maps to 0x03, for example 1 or -1, and 0 maps to 0x00.
                        val touchFlag = if (data != 0) 0x03 else 0x00
                        CarServiceMain.getCarInputManager().setNeedInterceptTouchFlag(touchFlag)
                    }
                }
            }
        }
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate...")
        DataManager.instance.addDataObserver("OsuZhtdService", mDataObserver, sDataFilter)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy...")
        DataManager.instance.removeDataObserver(mDataObserver)
    }
}
