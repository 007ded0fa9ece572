/*
 * At application start it stores the application context globally, then, only the first time,
 * creates the service core, registers it under the name car, starts CarService and sends a started
 * broadcast. The instance is kept in a companion field, so a repeated onCreate in the same process
 * logs an error instead of running setup again.
 */
package android.car.server

import android.app.Application
import android.car.server.main.Global
import android.car.server.utils.SystemHelper
import android.content.Intent
import android.os.ServiceManager
import android.util.Log

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.e(TAG, "onCreate... @ApplicationContext=$applicationContext")

        Global.initContext(applicationContext)

        if (null == mCarServiceMain) {
            try {
                // 创建并初始化服务实例
                mCarServiceMain = CarServiceMain.makeInstance()
                if (null != mCarServiceMain) {
                    mCarServiceMain!!.onCreate()
                }
                // 注册本地服务
                ServiceManager.addService("car", mCarServiceMain)
                // 启动Service服务
                startService(Intent(this, CarService::class.java))

                // 发送服务已启动广播
                val intent = Intent("android.car.action.CAR_SERVICE_STARTED")
                intent.addFlags(0x40000000) // 30: FLAG_RECEIVER_REGISTERED_ONLY
                SystemHelper.sendBroadcast(this, intent)
            } catch (e: Throwable) {
                // A setup failure is printed instead of crashing the process; the steps after the
                // failing one do not run.
                e.printStackTrace()
            }
        } else {
            Log.e(TAG, "onCreate more than once!!!")
        }
    }

    companion object {
        const val TAG = "Car-" + "MainApplication"

        var mCarServiceMain: CarServiceMain? = null
    }
}
