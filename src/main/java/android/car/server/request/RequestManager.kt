/*
 * Routes string-keyed service requests to handlers chosen by key prefix. The companion flag lets
 * only one instance be built per process. onCreate must run before dispatchRequestV2, because the
 * lateinit handlers are only set there and reading one earlier throws. dispatchRequestV1 serves no
 * request: it shows a throttled toast naming the calling process and returns 0. dispatchRequestV2
 * sends each key to one handler, with the first matching prefix winning.
 */
package android.car.server.request

import android.car.server.CarServiceMain
import android.car.server.R
import android.car.server.ServerBean
import android.car.server.bt.BtProxy
import android.car.server.config.DebugConfig
import android.car.server.main.Global
import android.car.server.radio.RadioCore
import android.car.server.thread.ThreadFactory
import android.car.server.video_in.VideoInRequestHandler
import android.car.utils.FileUtils
import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import java.io.File
import java.io.FileDescriptor
import java.io.PrintWriter

class RequestManager : ServerBean {

    companion object {
        private const val TAG = "Car-RequestManager"
        const val CURRENT_VERSION = 2

        /**
         * Private to this class and cleared nowhere in it, so a second constructor call in the
         * same process always throws.
         */
        private var INSTANCE_INIT = false
    }

    private lateinit var mDmRequestHandler: DmRequestHandler
    private lateinit var mMainRequestHandler: MainRequestHandler
    private lateinit var mAppRequestHandler: AppRequestHandler
    private lateinit var mPtRequestHandler: PtRequestHandler
    private lateinit var mOtherRequestHandler: OtherRequestHandler

    init {
        Log.e(TAG, "Constructor...")
        if (INSTANCE_INIT) {
            throw RuntimeException("Car-RequestManager INSTANCE already init!")
        }
        INSTANCE_INIT = true
    }

    override fun onCreate() {
        Log.e(TAG, "onCreate...")
        mDmRequestHandler = DmRequestHandler()
        mMainRequestHandler = MainRequestHandler()
        mAppRequestHandler = AppRequestHandler()
        mPtRequestHandler = PtRequestHandler()
        mOtherRequestHandler = OtherRequestHandler()
    }

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {

    }

    override fun onDestroy() {

    }


    /**
     * Implemented by each prefix handler. It gets the full key with its prefix still on it, and
     * its Int result goes straight back to the dispatchRequestV2 caller.
     */
    interface ReqHandler {
        fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int
    }

    /**
     * Throttle state for the V1 toast: when it was last shown, and for which calling pid.
     */
    private var mLastShowTime = 0L
    private var mLastShowPid = 0

    fun dispatchRequestV1(type: Int, what: Int, data: Bundle?): Int {
        try {
            val now = SystemClock.uptimeMillis()
            val pid = Binder.getCallingPid()
            // A new pid shows the toast at once, and the same pid waits 5000 ms. For example, pid
            // 300 shown at t=1000 and called again at t=4000 gives 3000 < 5000, so nothing is
            // shown.
            if (pid != mLastShowPid || (now - mLastShowTime) >= 5000) {
                val context: Context = Global.context!!
                var pkgName: String
                // For the system uid the process name comes from /proc/<pid>/cmdline. Any other
                // uid is named by the package manager, or by an empty string if it has no name.
                if (Binder.getCallingUid() == 1000) { // SYSTEM_UID
                    val cmdFile = File("/proc/$pid/cmdline")
                    pkgName = FileUtils.readTextFile(cmdFile, 0, null).trim()
                } else {
                    pkgName = context.packageManager.getNameForUid(Binder.getCallingUid()) ?: ""
                }

                val text = context.resources
                    .getString(R.string.app_request_old, pid, pkgName)

                // The Toast is built and shown on the UI handler's thread rather than on the
                // calling thread.
                ThreadFactory.getUiHandler().post {
                    val toast: Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }

                // The throttle is only updated when a toast is actually queued.
                mLastShowTime = SystemClock.uptimeMillis()
                mLastShowPid = pid
            }
        } catch (e: Exception) {
            // Any failure, such as a null Global.context, is only printed, and the caller still
            // gets 0.
            e.printStackTrace()
        }
        return 0
    }

    fun dispatchRequestV2(sync: Boolean, what: String?, data: Bundle?): Int {
        // A null key is dropped with 0 before any routing.
        if (what == null) {
            return 0
        }

        if (DebugConfig.REQUEST_DEBUG) {
            // forces the bundle to unparcel so the log shows its contents
            data?.get(null)
            Log.d(TAG, "dispatchRequestV2 sync=$sync, what=$what, data=$data")
        }

        if (what.startsWith("request.dm.")) {
            return mDmRequestHandler.dispatchRequest(sync, what, data)
        } else if (what.startsWith("request.main.")) {
            return mMainRequestHandler.dispatchRequest(sync, what, data)
        } else if (what.startsWith("request.app.")) {
            return mAppRequestHandler.dispatchRequest(sync, what, data)
        } else if (what.startsWith("request.pt.")) {
            return mPtRequestHandler.dispatchRequest(sync, what, data)
        } else if (what.startsWith("request.radio.")) {
            return RadioCore.getInstance().dispatchRequest(sync, what, data)
        } else if (what.startsWith("request.video.")) {
            return VideoInRequestHandler.instance.dispatchRequest(sync, what, data)
        } else if (what.startsWith("request.dsp.")) {
            // With no DSP proxy the request is answered with 0.
            return CarServiceMain.getDspProxy()?.dispatchRequest(sync, what, data) ?: return 0
        } else if (what.startsWith("request.bt.")) {
            return BtProxy.get().dispatchRequest(sync, what, data)
        } else if (what.startsWith("broadcast.") || what.startsWith("callback.")) {
            // The key and bundle go unchanged to the callback manager, and the result is always 0.
            return dispatchBroadcast(sync, what, data) // broadcasts and callbacks bypass OtherRequestHandler
        }
        // Any key matching none of the prefixes above ends up here, including unknown "request."
        // groups.
        return mOtherRequestHandler.dispatchRequest(sync, what, data)
    }

    private fun dispatchBroadcast(sync: Boolean, what: String, data: Bundle?): Int {
        CarServiceMain.getCallbackManager().callbackBroadcast(what, data)
        return 0
    }


}
