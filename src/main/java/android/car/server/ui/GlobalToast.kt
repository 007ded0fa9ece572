/*
 * Shows short text messages in three fixed places (centre, top-left and top-right), using one
 * cached MyToast for each place. Each getter builds its toast on the first call with the
 * car_info_toast layout and its text view, sets gravity and margin once, and reuses it after that.
 * Each show method puts new text on that same instance and shows it for the given duration.
 * showNoDeviceToast joins an app name and a status string into one centre toast.
 */
package android.car.server.ui

import android.car.server.R
import android.car.ui.MyToast
import android.content.Context
import android.view.Gravity

object GlobalToast {
    private var mCenterToast: MyToast? = null
    private var mLeftTopToast: MyToast? = null
    private var mRightTOpToast: MyToast? = null

    /**
     * The context from the first call builds the toast. Contexts passed later are not used,
     * because the cached instance is returned.
     */
    private fun getCenterToast(context: Context?): MyToast? {
        if (mCenterToast == null) {
            mCenterToast = MyToast(context)
            mCenterToast!!.setLayout(R.layout.car_info_toast, R.id.car_info_text)
        }
        return mCenterToast
    }

    private fun getLeftTopToast(context: Context?): MyToast? {
        if (mLeftTopToast == null) {
            mLeftTopToast = MyToast(context)
            mLeftTopToast!!.setLayout(R.layout.car_info_toast, R.id.car_info_text)
            mLeftTopToast!!.setGravity(Gravity.TOP or Gravity.LEFT)
            mLeftTopToast!!.setMargin(0.15f, 0.10f)
        }
        return mLeftTopToast
    }

    private fun getRightTopToast(context: Context?): MyToast? {
        if (mRightTOpToast == null) {
            mRightTOpToast = MyToast(context)
            mRightTOpToast!!.setLayout(R.layout.car_info_toast, R.id.car_info_text)
            mRightTOpToast!!.setGravity(Gravity.TOP or Gravity.RIGHT)
            mRightTOpToast!!.setMargin(0.15f, 0.10f)
        }
        return mRightTOpToast
    }

    fun showToast(context: Context, text: String?, duration: Int) {
        val toast = getCenterToast(context)
        if (toast != null) {
            toast.setText(text)
            toast.show(duration)
        }
    }

    fun showLeftTopToast(context: Context, text: String?, duration: Int) {
        val toast = getLeftTopToast(context)
        if (toast != null) {
            toast.setText(text)
            toast.show(duration)
        }
    }

    fun showRightTopToast(context: Context, text: String?, duration: Int) {
        val toast = getRightTopToast(context)
        if (toast != null) {
            toast.setText(text)
            toast.show(duration)
        }
    }

    /**
     * JvmStatic lets Java callers call this on GlobalToast directly, without INSTANCE.
     */
    @JvmStatic
    fun showNoDeviceToast(context: Context, appId: Int) {
        showNoDeviceToast(
            context,
            AppNameMap.getAppNameRes(appId),
            R.string.no_device
        )
    }

    /**
     * Joins the two resolved strings with a space, for example the app name followed by the
     * no-device text, and shows the result centred with a duration of 3000.
     */
    private fun showNoDeviceToast(context: Context, appNameResId: Int, status: Int) {
        showToast(
            context,
            context.getString(appNameResId) + " " + context.getString(status),
            3000
        )
    }
}
