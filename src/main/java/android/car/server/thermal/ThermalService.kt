/*
 * Picks one thermal implementation from the device type and starts it on its own HandlerThread.
 * All later lifecycle and dump calls are passed to that implementation. On an unrecognised device
 * mImpl stays null, so dump and onDestroy do nothing.
 */
package android.car.server.thermal

import android.car.define.DeviceDefine
import android.car.server.ServerBean
import android.os.HandlerThread
import android.util.Log
import java.io.FileDescriptor
import java.io.PrintWriter

class ThermalService : ServerBean {

    companion object {
        private const val TAG = "ThermalService"
    }

    private var mImpl: ServerBean? = null

    override fun onCreate() {
        Log.d(TAG, "onCreate...")
        val thread = HandlerThread("ThermalService")
        // The thread is started before it is handed to an implementation's constructor.
        thread.start()
        // The first matching device check wins, and both Px5 variants share one implementation.
        if (DeviceDefine.isDevicePx5_10() || DeviceDefine.isDevicePx5_90()) {
            Log.e(TAG, "new ThermalPx5_10...")
            mImpl = ThermalPx5_10(thread)
        } else if (DeviceDefine.isDeviceMtk8321_90()) {
            Log.e(TAG, "new ThermalMtkImpl...")
            mImpl = ThermalMtk8321_90(thread)
        } else if (DeviceDefine.isDeviceMtk6762_90() || DeviceDefine.isDeviceMtk6762_10()) {
            Log.e(TAG, "new ThermalMtk6762...")
            mImpl = ThermalMtk6762(thread)
        } else if (DeviceDefine.isDevicePx6_10()) {
            Log.e(TAG, "new isDevicePx6_10...")
            mImpl = ThermalPx6_10(thread)
        } else {
            Log.e(TAG, "no ThermalImpl...")
        }

        mImpl?.onCreate()
    }

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {
        mImpl?.dump(fd, pw, args)
    }

    override fun onDestroy() {
        mImpl?.onDestroy()
    }

}
