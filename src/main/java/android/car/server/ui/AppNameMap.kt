/*
 * Maps app IDs from AppDefine to the string resource that holds each app's display name. The map
 * is filled once when the object first loads and is only read after that.
 */
package android.car.server.ui

import android.car.app.AppDefine
import android.car.server.R
import android.util.SparseIntArray

object AppNameMap {
    private val mAppNameMap = SparseIntArray(20)

    init {
        mAppNameMap.put(AppDefine.APP_ID_DVD, R.string.app_name_dvd)
        mAppNameMap.put(AppDefine.APP_ID_USB, R.string.app_name_usb)
        mAppNameMap.put(AppDefine.APP_ID_SD, R.string.app_name_sd)
        mAppNameMap.put(AppDefine.APP_ID_AUX, R.string.app_name_aux)
        mAppNameMap.put(AppDefine.APP_ID_TV, R.string.app_name_tv)
        mAppNameMap.put(AppDefine.APP_ID_DVBT, R.string.app_name_dvbt)
        mAppNameMap.put(AppDefine.APP_ID_CMMB, R.string.app_name_cmmb)

        mAppNameMap.put(AppDefine.APP_ID_MUSIC, R.string.app_name_media)

        mAppNameMap.put(AppDefine.APP_ID_BackView, R.string.app_name_back_view)
        mAppNameMap.put(AppDefine.APP_ID_FrontView, R.string.app_name_front_view)
        mAppNameMap.put(AppDefine.APP_ID_BackCar, R.string.app_name_backcar)
    }

    /**
     * An ID not put in init yields R.string.str_empty rather than 0, so the result is still a
     * valid resource for getString.
     */
    fun getAppNameRes(device: Int): Int {
        return mAppNameMap[device, R.string.str_empty]
    }
}
