/*
 * Android Service whose lifecycle callbacks only log; onBind returns null, so it can be started
 * but no client can bind to it.
 */
package android.car.server

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class CarService : Service() {
    override fun onCreate() {
        Log.e(TAG, "onCreate...")
        super.onCreate()
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy...")
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        // 不对外提供本地服务
        return null
    }

    companion object {
        private const val TAG = "Car-" + "CarService"
    }
}
