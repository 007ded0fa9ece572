/*
 * Routes requests whose key starts with "request.pt." to MCU command senders. The constructor asks
 * the MCU core for its command sender three times and casts it to CanbusSender, IrCmdSender and
 * BaseSender, so construction fails with a ClassCastException unless that one object is all three.
 * dispatchRequest takes the payload from the bundle's "arg_byte_array" entry and hands it to the
 * matching private sender method. The result is 0 in every case, whether a command was sent,
 * skipped or unknown.
 */
package android.car.server.request

import android.car.server.CarServiceMain
import android.car.server.mcu.sender.BaseSender
import android.car.server.mcu.sender.CanbusSender
import android.car.server.mcu.sender.IrCmdSender
import android.os.Bundle
import java.util.Arrays

class PtRequestHandler : RequestManager.ReqHandler {

    private val mCanbusSender: CanbusSender
    private val mIrCmdSender: IrCmdSender
    private val mBaseSender: BaseSender

    init {
        mCanbusSender = CarServiceMain.getMcuCore().cmdSender as CanbusSender
        mIrCmdSender = CarServiceMain.getMcuCore().cmdSender as IrCmdSender
        mBaseSender = CarServiceMain.getMcuCore().cmdSender as BaseSender
    }

    override fun dispatchRequest(sync: Boolean, what: String, data: Bundle?): Int {
        when (what) {
            "request.pt.canbus_cmd" -> {
                // A null bundle or a missing byte array ends the request with 0 and nothing sent.
                val cmd = data?.getByteArray("arg_byte_array") ?: return 0
                sendCanbusDataCmd(cmd)
            }

            "request.pt.update_cmd" -> {
                val cmd = data?.getByteArray("arg_byte_array") ?: return 0
                sendUpdateDataCmd(cmd)
            }

            "request.pt.ir_cmd" -> {
                // A missing "type" key reads as 0, so only a null bundle stops the request at this
                // step.
                val type = data?.getInt("type", 0) ?: return 0
                val cmd = data?.getByteArray("arg_byte_array") ?: return 0
                sendIrCmd(type, cmd)
            }

            "request.pt.canbus_update_cmd" -> {
                val cmd = data?.getByteArray("arg_byte_array") ?: return 0
                sendCanbusUpdateDataCmd(cmd)
            }
        }
        // Keys with no matching branch fall through to here and are ignored.
        return 0
    }

    private fun sendCanbusDataCmd(cmd: ByteArray) {
        mCanbusSender.sendCanbusDataCmd(cmd)
    }

    private fun sendUpdateDataCmd(cmd: ByteArray) {
        // Arrays.copyOf with the full length makes a same-size copy, which the spread operator
        // passes as the vararg bytes of sendCmd.
        mBaseSender.sendCmd(*Arrays.copyOf(cmd, cmd.size))
    }

    private fun sendCanbusUpdateDataCmd(cmd: ByteArray) {
        // Gets exactly the same handling as the plain update command.
        mBaseSender.sendCmd(*Arrays.copyOf(cmd, cmd.size))
    }

    private fun sendIrCmd(type: Int, cmd: ByteArray) {
        mIrCmdSender.sendIrCmd(type, cmd)
    }

}
