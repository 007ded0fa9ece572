/*
 * Reads the car.bt_and_btm_split system property once, defaulting to false.
 */
package android.car.server.config

import android.os.SystemProperties

object BtConfig {
    @JvmField
    val BT_AND_BTM_SPLIT: Boolean = SystemProperties.getBoolean("car.bt_and_btm_split", false)
}
