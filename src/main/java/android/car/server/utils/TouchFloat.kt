/*
 * Blocks touch input by placing a full-screen transparent overlay window over the display while
 * touch is disabled; the overlay consumes every touch and hands the main actions to an optional
 * listener. Setters change state under the object's lock and post the view work to the UI handler.
 * The overlay, with a centred hidden TextView for messages, is built lazily there on the first
 * posted change. setInfo and setShowInfo do nothing until that build has stored the TextView. The
 * keep-screen-on choice is applied when the overlay is created and again whenever it changes.
 */
package android.car.server.utils

import android.car.server.main.Global
import android.car.server.thread.ThreadFactory
import android.car.ui.FloatView
import android.graphics.Color
import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

class TouchFloat {

    private val mContext = Global.context
    private val mUiHandler = ThreadFactory.getUiHandler()
    /**
     * Null until a setter's posted runnable calls getFloatView; after that the same instance is
     * reused for every attach and detach.
     */
    private var mDisableTouchView: FloatView? = null

    /**
     * True means touches pass through and the overlay stays detached; starting true makes a first
     * setTouchEnable(true) a no-op.
     */
    private var mTouchEnabled = true

    /**
     * Chooses between the two flag sets in the companion; the default true keeps the screen on
     * while the overlay is shown.
     */
    private var mTouchFloatKeepScreenOn = true

    /**
     * Called for cancel, down, move and up events that land on the overlay while it is attached.
     */
    var onTouchEventListener: OnTouchEventListener? = null
    /**
     * Builds the overlay once and then returns the cached view; the window params are set only if
     * FloatView already supplies layoutParams. It creates views, so it is only called from
     * runnables posted to the UI handler.
     */
    private fun getFloatView(): FloatView {

        if (mDisableTouchView == null ) {
            mDisableTouchView = FloatView(mContext)
            mDisableTouchView?.apply {
                var lp: WindowManager.LayoutParams? = mDisableTouchView!!.layoutParams
                if (lp != null) {
                    lp.title = "CarDisableTouch"
                    lp.type = 2049
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT
                    var extFlags: Int = 0
                    // Same choice as in setTouchFloatKeepScreenOn, so a newly built overlay starts
                    // with the current setting.
                    if (mTouchFloatKeepScreenOn) {
                        extFlags = FLAG_WITH_KEEP_SCREEN_ON
                    } else {
                        extFlags = FLAG_NO_KEEP_SCREEN_ON
                    }
                    lp.flags = extFlags
                    lp.format = PixelFormat.RGBA_8888
                }
            }
            val frameLayout = FrameLayout(mContext)
            // Alpha 0 makes the layer invisible while it still covers the screen and receives
            // touches.
            frameLayout.setBackgroundColor(Color.argb(0,0,0,0))
            frameLayout.setOnTouchListener(mOnDisableTouchListener)
            val tv = TextView(mContext).apply {
                setTextSize(20f)
                setTextColor(Color.argb(240, 255, 0, 0))
                setVisibility(View.INVISIBLE)
                setPadding(30,0,30,0)
            }
            val tvLp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER)
            frameLayout.addView(tv, tvLp)
            // setInfo and setShowInfo return early until this assignment has run.
            mInfoTextView = tv
            mDisableTouchView?.setView(frameLayout)
        }
        return mDisableTouchView!!
    }

    /**
     * Returning true for every action consumes the event, so nothing reaches the windows below;
     * only the four listed actions are forwarded.
     */
    private val mOnDisableTouchListener = View.OnTouchListener { view, motionEvent ->
        when (motionEvent.action) {
            MotionEvent.ACTION_CANCEL ,
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP ->
            if (onTouchEventListener != null) {
                onTouchEventListener!!.onTouchEvent(motionEvent)
            }
        }
        return@OnTouchListener true
    }

    @Synchronized
    fun setTouchEnable(enable: Boolean) {
        // Only a real change posts work, so repeated calls with the same value do nothing.
        if (mTouchEnabled != enable) {
            mTouchEnabled = enable
            Log.e(TAG, "setTouchEnable ${mTouchEnabled}")
            // The runnable reads mTouchEnabled when it runs, not the argument, so after fast
            // toggles each queued runnable applies the latest state.
            mUiHandler.post(object : Runnable {
                override fun run() {
                    val view = getFloatView()
                    if (mTouchEnabled) {
                        view.detach()
                    } else {
                        view.attach()
                    }
                }
            })
        }
    }

    @Synchronized
    fun setTouchFloatKeepScreenOn(on: Boolean) {
        if (mTouchFloatKeepScreenOn != on) {
            mTouchFloatKeepScreenOn = on
            Log.e(TAG, "setTouchFloatKeepScreenOn ${mTouchFloatKeepScreenOn}")
            mUiHandler.post(object : Runnable {
                override fun run() {
                    val view = getFloatView()
                    var extFlags = 0
                    if (mTouchFloatKeepScreenOn) {
                        extFlags = FLAG_WITH_KEEP_SCREEN_ON
                    } else {
                        extFlags = FLAG_NO_KEEP_SCREEN_ON
                    }
                    // Flags are stored even while detached, so the next attach uses them;
                    // updateLayout is needed only for a window already shown.
                    view.layoutParams.flags = extFlags
                    if (view.isAttach) {
                        view.updateLayout()
                    }
                }
            })
        }
    }

    private var mInfoTextView: TextView? = null
    fun setInfo(text: String?) {
        if (mInfoTextView == null) {
            return
        }
        // The text is set on the UI handler thread because views must be touched there.
        mUiHandler.post(object : Runnable {
            override fun run() {
                mInfoTextView?.text = text
            }
        })
    }

    fun setShowInfo(show: Boolean) {
        if (mInfoTextView == null) {
            return
        }
        mUiHandler.post(object : Runnable {
            override fun run() {
                mInfoTextView?.setVisibility(if (show) View.VISIBLE else View.INVISIBLE)
            }
        })
    }

    interface OnTouchEventListener {
        fun onTouchEvent(motionEvent: MotionEvent)
    }

    companion object {

        private val TAG: String = "Car-TouchFloat"

        @JvmStatic
        val instance by lazy {
            TouchFloat()
        }

        /**
         * Both sets let the overlay lay out over the whole screen without limits; they differ only
         * in FLAG_KEEP_SCREEN_ON.
         */
        private const val FLAG_WITH_KEEP_SCREEN_ON: Int = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        private const val FLAG_NO_KEEP_SCREEN_ON: Int = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }
}
