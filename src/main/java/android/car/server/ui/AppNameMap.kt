package android.car.server.ui

import android.car.server.R
import android.util.SparseIntArray

object AppNameMap {
    /**
     * 20 is only the initial capacity; the map grows if more entries are added.
     */
    private val mAppNameMap = SparseIntArray(20)

    init {
        mAppNameMap.put(65546, R.string.app_name_dvd)
        mAppNameMap.put(65547, R.string.app_name_usb)
        mAppNameMap.put(65548, R.string.app_name_sd)
        mAppNameMap.put(65549, R.string.app_name_aux)
        mAppNameMap.put(65550, R.string.app_name_tv)
        mAppNameMap.put(65551, R.string.app_name_dvbt)
        mAppNameMap.put(65552, R.string.app_name_cmmb)

        mAppNameMap.put(65555, R.string.app_name_media)

        mAppNameMap.put(524299, R.string.app_name_back_view)
        mAppNameMap.put(524300, R.string.app_name_front_view)
        mAppNameMap.put(524298, R.string.app_name_backcar)
    }

    /**
     * Unmapped device ids fall back to R.string.str_empty, so callers always get a resource id
     * they can resolve.
     */
    fun getAppNameRes(device: Int): Int {
        return mAppNameMap[device, R.string.str_empty]
    }
}
