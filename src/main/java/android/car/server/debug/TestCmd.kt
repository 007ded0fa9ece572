/*
 * Turns text test commands into actions on the car service. A dumpsys call passes the command and
 * its arguments as separate array items, while onTestCmd takes one command line and splits it.
 * Both paths meet in doTestCmd, which picks a handler by name. Byte commands go through
 * parseToByteArray and then to the MCU core or its command sender. Other commands post an EventHub
 * event, write a DataManager value, or show or hide a DebugTool, which is the only state kept
 * between calls.
 */
package android.car.server.debug

import android.car.server.CarServiceMain
import android.car.server.ServerBean
import android.car.server.data.DataManager
import android.car.server.eventhub.EventCode
import android.car.server.eventhub.EventHub
import android.car.server.main.Global
import android.car.utils.NumberUtils
import android.car.utils.StringUtils
import android.text.TextUtils
import android.util.Log
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.Arrays

class TestCmd : ServerBean {

    /**
     * Stays null until the first show request, then is kept, so "debug_tool off" hides the same
     * instance that was shown.
     */
    private var mDebugTool: DebugTool? = null

    override fun onCreate() {
        Log.d(TAG, "onCreate...")
    }

    override fun onDestroy() {
        Log.d(TAG, "onCreate...")
    }


    /**
     * args[1] is the command name, and every item from args[2] on is joined with spaces as its
     * arguments. With null args or fewer than two items the usage text is printed instead, unless
     * pw is null.
     */
    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {
        var hasCmd = true
        if (args != null && args.size > 1) {
            val test_cmd = args[1]
            val cmd_args = args.copyOfRange(2, args.size)
            doTestCmd(test_cmd, StringUtils.join(" ", *cmd_args))
        } else {
            hasCmd = false
        }

        if (!hasCmd) {
            pw?.apply {
                dumpHelp(this)
            }
        }
    }

    private fun dumpHelp(pw: PrintWriter) {
        pw.println(
"""Usage:
  dumpsy car test_cmd test_cmd [args]
  setprop car.test_cmd \"test_cmd and args\"

Support test_cmd:
  esp_cmd <streering_value:int>
    set esp strering value
  mcu_cmd <cmd : byte_array>
    emulate mcu_cmd to arm, only content part
  mcu_rawcmd <cmd : byte_array>
    emulate mcu_rawcmd to arm, include AA 55 and checksum
  canbus_cmd <cmd : byte_array>
    emulate canbus_cmd to arm, will dispatch to carCanbus
  send_mcu_cmd <cmd : byte_array>
    emulate mcu_cmd to mcu, only content part
  send_mcu_rawcmd <cmd : byte_array>
    emulate mcu_rawcmd to mcu, include AA 55 and checksum
  test_sleep
    test enter sleep
  test_high_temp_power_off
    test test_high_temp_power_off func
  debug_tool [on|off]
    show protocol debug tool

Format:
  byte_array like: 03 32 AB , hex mode"""
        )
    }

    /**
     * The text before the first space is the command and the rest is its arguments: "esp_cmd 120"
     * gives "esp_cmd" and "120", while "test_sleep" gives empty arguments. A leading space gives
     * an empty command that no handler matches. Handler exceptions are caught and printed here.
     */
    fun onTestCmd(cmdline: String) {
        try {
            if (TextUtils.isEmpty(cmdline)) return

            Log.d(TAG, "onTestCmd:$cmdline")

            var cmd = cmdline
            var args = ""
            val index = cmd.indexOf(' ')
            if (index >= 0) {
                cmd = cmdline.substring(0, index)
                args = cmdline.substring(index + 1)
            }

            doTestCmd(cmd, args)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A name not listed here is ignored without any message. The two event commands ignore args.
     */
    private fun doTestCmd(cmd: String?, args: String) {
        if (null == cmd) return

        when (cmd) {
            "esp_cmd" -> doEspCmd(args)
            "mcu_cmd" -> doMcuCmd(args)
            "bt_cmd" -> doBtCmd(args)
            "mcu_rawcmd" -> doMcuRawCmd(args)
            "canbus_cmd" -> doCanbusCmd(args)
            "send_mcu_cmd" -> doSendMcuCmd(args)
            "send_mcu_rawcmd" -> doSendMcuRawCmd(args)
            "test_high_temp_power_off" -> EventHub.sendEvent(EventCode.EVENT_HIGH_TEMP_POWER_OFF)
            "debug_tool" -> doDebugTool(args)
            "test_sleep" -> EventHub.sendEvent(EventCode.EVENT_TEST_SLEEP)
        }
    }

    private fun doBtCmd(bt_cmd: String) {
        if(TextUtils.isEmpty(bt_cmd)){}

    }

    /**
     * Empty input does nothing. Otherwise the parsed int is stored under "canbus.steering_value"
     * with the tag "test", and any failure is only printed.
     */
    private fun doEspCmd(esp_cmd: String) {
        if (TextUtils.isEmpty(esp_cmd)) return

        try {
            val int = NumberUtils.parseInt(esp_cmd, 0)
            DataManager.instance.setInt("canbus.steering_value", int, 0, "test")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gives one byte per space-separated hex token, so "03 32 AB" gives 0x03, 0x32 and 0xAB. Every
     * single space splits, so "03  32" has an empty middle token and still yields three bytes.
     * Blank input yields a one-byte array.
     */
    private fun parseToByteArray(line: String?): ByteArray? {
        if (line == null) return null

        var arg_array = line.trim().split(" ")
        var array = ByteArray(arg_array.size)

        for ((index, value) in arg_array.withIndex()) {
            // The 0xFF mask keeps the low eight bits, so "1AB" becomes 0xAB, and toByte stores
            // 0xAB as -85.
            val valueInt = value.trim().let { NumberUtils.parseInt(it, 16, 0) and 0xFF }
            array[index] = valueInt.toByte()
        }
        return array
    }

    /**
     * This and the next two handlers differ only in the MCU core test method they call. Each skips
     * the call when getMcuCore() returns null.
     */
    private fun doMcuCmd(content_cmd: String) {
        val array = parseToByteArray(content_cmd)
        if (array != null) {
            CarServiceMain.getMcuCore()?.testMcuContentCmd(array)
        }
    }

    private fun doMcuRawCmd(raw_cmd: String) {
        var array = parseToByteArray(raw_cmd)
        if (array != null) {
            CarServiceMain.getMcuCore()?.testMcuRawCmd(array)
        }
    }

    private fun doCanbusCmd(raw_cmd: String) {
        var array = parseToByteArray(raw_cmd)
        if (array != null) {
            CarServiceMain.getMcuCore()?.testCanbusCmd(array)
        }
    }

    /**
     * These two use the core's cmdSender. Content bytes are spread into sendCmd as varargs, and
     * raw bytes go to sendRawData as one array.
     */
    private fun doSendMcuCmd(raw_cmd: String) {
        var array = parseToByteArray(raw_cmd)
        if (array != null) {
            val sender = CarServiceMain.getMcuCore().cmdSender
            sender?.sendCmd(*Arrays.copyOf(array, array.size))
        }
    }

    private fun doSendMcuRawCmd(raw_cmd: String) {
        var array = parseToByteArray(raw_cmd)
        if (array != null) {
            val sender = CarServiceMain.getMcuCore().cmdSender
            sender?.sendRawData(array)
        }
    }

    /**
     * "off" hides the tool, "on" or an empty argument shows it, and any other argument is ignored.
     */
    private fun doDebugTool(args: String) {
        when(args){
            "off" ->{
                Log.d(TAG, "hide DebugTool!")
                hideDebugTool()
            }
            "",
            "on" ->{
                Log.d(TAG, "show DebugTool!")
                showDebugTool()
            }
        }
    }

    /**
     * Builds the tool with Global.context on the first call and reuses it afterwards.
     */
    fun showDebugTool(){
        if(mDebugTool == null){
            mDebugTool = DebugTool(Global.context)
        }

        mDebugTool?.also {
            it.show()
        }

    }

    /**
     * Does nothing if the tool was never shown.
     */
    private fun hideDebugTool(){
        mDebugTool?.also {
            it.hide()
        }
    }

    companion object {
        const val TAG = "Car-TestCmd"
    }
}
