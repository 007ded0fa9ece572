/*
 * Holds PT request keys, each the "request.pt." prefix plus a command name; three of the names
 * match those in PTCallback, and IR_CMD has no callback counterpart.
 */
package android.car.base

/*************************************************
  功能说明：PT请求定义
*************************************************/
object PTRequest {
    const val PT_REQ_PREFIX = "request.pt."
    const val UPDATE_CMD = PT_REQ_PREFIX + "update_cmd"
    const val CANBUS_UPDATE_CMD = PT_REQ_PREFIX + "canbus_update_cmd"
    const val CANBUS_CMD = PT_REQ_PREFIX + "canbus_cmd"
    const val IR_CMD = PT_REQ_PREFIX + "ir_cmd"
}
