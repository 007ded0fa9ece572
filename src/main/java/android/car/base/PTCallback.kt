/*
 * Holds the string keys for PT callbacks, each built by appending a command name to the shared
 * "callback.pt." prefix.
 */
package android.car.base

/*************************************************
  功能说明：PT回调定义
*************************************************/
object PTCallback {
    const val PT_CBK_PREFIX = "callback.pt."
    const val UPDATE_CMD = PT_CBK_PREFIX + "update_cmd"
    const val CANBUS_UPDATE_CMD = PT_CBK_PREFIX + "canbus_update_cmd"
    const val CANBUS_CMD = PT_CBK_PREFIX + "canbus_cmd"
}
