/*
 * Shows the boot logo as a full-screen floating overlay, through one lazily created instance per
 * process. show() first builds the FloatView and its inflated layout once, then loads the logo
 * into the image view, then attaches it; hide() detaches it. The loaded logo is cached in
 * mDrawable. A boot-logo-changed broadcast clears the cache, so the next show() reloads it.
 */
package android.car.server.power

import android.car.define.DeviceDefine
import android.car.server.R
import android.car.server.main.Global
import android.car.ui.FloatView
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView

class BootLogoFloat {
    // cached boot logo, reset when the boot logo changes
    private var mDrawable: BitmapDrawable? = null

    /**
     * Created on the first show() and kept for the life of the instance; later calls only attach
     * or detach it.
     */
    private var mFloatView: FloatView? = null
    private var mImageView: ImageView? = null
    private val mContext: Context

    /**
     * Declared before the init block, so it is already set when init registers it.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive intent=$intent")
            mDrawable = null
        }
    }

    /**
     * Loads only when the cache is empty. If loadBootLogo returns null, mDrawable stays null and a
     * transparent drawable is shown, so every later show() tries the load again.
     */
    private fun ensureLogo() {
        if (mDrawable == null) {
            mDrawable = DeviceDefine.getDevice().loadBootLogo(mContext)
            Log.d(
                TAG,
                "ensureLogo... mDrawable IsNull=" + (mDrawable == null)
            )
            if (mTranslateDrawable == null) {
                mTranslateDrawable = ColorDrawable(Color.TRANSPARENT)
            }
            if (mDrawable != null) {
                mImageView?.setImageDrawable(mDrawable)
            } else {
                mImageView?.setImageDrawable(mTranslateDrawable)
            }
        }
    }

    /**
     * Created once on the first load and reused as the fallback image.
     */
    private var mTranslateDrawable: ColorDrawable? = null

    fun show() {
        Log.d(TAG, "show...")
        // Must come before ensureLogo, because ensureLogo sets the image only through mImageView.
        // If the view did not exist yet, the logo would be cached, and later calls would skip
        // setting it.
        ensureFloatView()
        ensureLogo()
        // The isAttach check lets show() be called repeatedly without attaching twice; hide() does
        // the same for detach.
        if (mFloatView != null && !mFloatView!!.isAttach()) {
            mFloatView!!.attach()
        }
    }

    fun hide() {
        Log.d(TAG, "hide...")
        if (mFloatView != null && mFloatView!!.isAttach()) {
            mFloatView!!.detach()
        }
    }

    /**
     * Window parameters are set before setView, on the params object the FloatView exposes.
     */
    private fun ensureFloatView() {
        if (mFloatView != null) {
            return
        }

        mFloatView = FloatView(mContext)
        if (mFloatView != null) {
            val params = mFloatView!!.layoutParams
            if (params != null) {
                params.title = "CarDisableTouch"
                params.type = 2048
                params.width = -1
                params.height = -1
                params.flags = FLAG_WITH_KEEP_SCREEN_ON
                params.format = PixelFormat.RGBA_8888
            }
        }
        // Inflated with no parent because the FloatView hosts the root view itself.
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.boot_logo_layout, null)
        mImageView = rootView.findViewById(R.id.image_boot_logo)
        mFloatView?.setView(rootView)
    }

    companion object {
        private const val TAG = "Car-BootLogoFloat"

        /**
         * Not focusable, not touchable, keep screen on, layout in screen, no limits.
         */
        private const val FLAG_WITH_KEEP_SCREEN_ON = 920

        /**
         * Built on the first get(). Its init reads Global.context, so that context must be set
         * before the first call; CarDataProvider.onCreate sets it.
         */
        private val sInstance: BootLogoFloat by lazy {
            BootLogoFloat()
        }

        fun get(): BootLogoFloat {
            return sInstance
        }
    }

    /**
     * Registers the receiver for the whole life of the singleton.
     */
    init {
        mContext = Global.context
        mContext.registerReceiver(
            mReceiver,
            IntentFilter("android.car.action.BOOT_LOGO_CHANGED")
        )
    }
}
