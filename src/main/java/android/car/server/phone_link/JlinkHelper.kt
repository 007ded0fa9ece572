/*
 * Builds a broadcast intent that tells the jlink component to exit, with an exit command and a
 * reason as extras, and sends it through SystemHelper. Any exception from sending is printed and
 * swallowed, so callers never see a failure.
 */
package android.car.server.phone_link

import android.car.server.utils.SystemHelper
import android.content.Context
import android.content.Intent
import kotlin.jvm.JvmStatic

/**
 * Send JLINK_EXTRA_COMMAND "ACTION_EXIT" when we want jlink exit
 */
object JlinkHelper {
    const val JLINK_ACTION = "com.example.carlink.autoplay"
    private const val JLINK_CMD_EXIT = "ACTION_EXIT"
    const val REASON_ENTER_OBD = "enter_obd"
    const val REASON_ENTER_BT = "enter_bt"
    const val REASON_ENTER_EC = "enter_ec"
    private const val JLINK_CMD_ENTER = "ACTION_ENTER"
    private const val JLINK_EXTRA_COMMAND = "command"
    private const val JLINK_EXTRA_REASON = "reason"

    @JvmStatic
    fun sendJlinkExit(context: Context, reason: String = "") {
        val intent = Intent(JLINK_ACTION).apply {
            // The same string serves as both action and target package, so only a receiver in that
            // package gets the broadcast.
            setPackage(JLINK_ACTION)
            putExtra(JLINK_EXTRA_COMMAND, JLINK_CMD_EXIT)
            putExtra(JLINK_EXTRA_REASON, reason)
        }
        try {
            SystemHelper.sendBroadcast(context, intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
