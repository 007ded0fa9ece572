/*
 * Reads the request-transfer improvement version that the android.car.server package declares as
 * an integer in its manifest meta-data.
 */
package android.car.define

import android.content.pm.PackageManager
import android.util.Log

/*************************************************
  功能说明：client和server进行IPC通信时，传递数据优化信息
*************************************************/
object RequestImprove {
  private const val TAG = "RequestImprove"

  const val META_KEY = "ZQ_REQUEST_IMPROVE_VERSION"
  const val VERSION_0 = 0
  const val VERSION_1 = 1

  // 从android.car.server的meta-data中读取优化版本
  @Throws(PackageManager.NameNotFoundException::class)
  fun getImproveVersion(pm: PackageManager): Int {
    val appInfo = pm.getApplicationInfo("android.car.server", PackageManager.GET_META_DATA)
    // A missing meta-data bundle or a missing key both yield VERSION_0, while a package that is
    // not installed makes the call above throw NameNotFoundException.
    val version = appInfo?.metaData?.getInt(META_KEY, VERSION_0) ?: VERSION_0
    Log.d(TAG, "getImproveVersion version=$version")
    return version
  }
}
