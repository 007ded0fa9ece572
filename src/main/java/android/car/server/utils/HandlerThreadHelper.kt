/*
 * Creates HandlerThreads that share one uncaught-exception handler. The handler logs the failure
 * and prints the stack trace. When DebugConfig.MCU_DEBUG is set, it also posts a centre toast
 * naming the thread and the exception.
 */
package android.car.server.utils

import android.car.server.config.DebugConfig
import android.car.server.main.Global
import android.car.server.thread.ThreadFactory
import android.car.server.ui.GlobalToast
import android.os.HandlerThread
import android.util.Log

object HandlerThreadHelper {

    private val TAG = HandlerThreadHelper::class.java.simpleName

    @JvmStatic
    @JvmOverloads
    fun makeHandlerThread(name: String?, priority: Int = 0): HandlerThread {
        return HandlerThread(name, priority).apply {
            uncaughtExceptionHandler = gUncaughtExceptionHandler
        }
    }

    @JvmField
    val gUncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
        Log.e(TAG, "UncaughtExceptionHandler: thread=" + t)
        e.printStackTrace()
        if (DebugConfig.MCU_DEBUG) {
            Log.e(TAG, "Try show toast!!! ex=" + e)
            val h = ThreadFactory.getUiHandler()
            // Posting runs the toast on the main looper instead of the thread that failed.
            h.post {
                GlobalToast.showToast(
                    Global.context, "Thread=" + t + ", ex=" + e, 5000
                )
            }
        }
    }

}
