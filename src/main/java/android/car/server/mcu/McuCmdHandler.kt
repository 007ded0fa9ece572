/*
 * Takes framed MCU commands, records their sequence counter, strips the framing and routes the
 * content to a CmdHandler chosen by its first byte, as filled in through register. Content that
 * has no handler, whose handler returns false, or that is blocked while the arm is off falls to
 * defaultHandleCmd. Only one instance may ever be constructed.
 */
package android.car.server.mcu

import android.car.server.CarServiceMain
import android.car.server.config.DebugConfig
import android.car.server.main.GlobalValue
import android.car.server.mcu.handler.CmdHandler
import android.car.utils.NumberUtils
import android.util.Log
import android.util.SparseArray

class McuCmdHandler {
    /**
     * The initial capacity is 50. Registering the same key again replaces the earlier handler.
     */
    private val mHm = SparseArray<CmdHandler>(50)
    /**
     * These hold the latest frame's counter and the previous one, and only dispatchRawCmd writes
     * them.
     */
    private var mCmdCurCounter = 0
    private var mCmdLastCounter = 0

    private val mCmdMainHandler: CmdMainHandler
    private val mCmdRadioHandler: CmdRadioHandler
    private val mCmdBtHandler: CmdBtHandler
    private val mCmdVideoHandler: CmdVideoHandler
    private val mCmdTvHandler: CmdTvHandler
    private val mCmdSettingHandler: CmdSettingHandler
    private val mCmdOtherHandler: CmdOtherHandler

    init {
        Log.e(TAG, "Constructor...")
        if (INSTANCE_INIT) {
            throw RuntimeException("$TAG INSTANCE already init!")
        } else {
            INSTANCE_INIT = true
        }

        mCmdMainHandler = CmdMainHandler(this, 0)
        mCmdRadioHandler = CmdRadioHandler(this, 0)
        mCmdBtHandler = CmdBtHandler(this, 0)
        mCmdVideoHandler = CmdVideoHandler(this, 0)
        mCmdTvHandler = CmdTvHandler(this, 0)
        mCmdSettingHandler = CmdSettingHandler(this, 0)
        mCmdOtherHandler = CmdOtherHandler(this, 0)
    }

    fun dispatchRawCmd(rawCmd: ByteArray) {
        // Byte 2 is read unsigned, so 0xFF gives 255. For an 8-byte frame the content is bytes 3
        // to 5, because the first three bytes and the last two (sum and 55) are dropped.
        val counter = rawCmd[2].toUByte().toInt()
        mCmdLastCounter = mCmdCurCounter
        mCmdCurCounter = counter

        val start = 2 + 1
        val end = rawCmd.size - 2
        dispatchContentCmd(rawCmd.copyOfRange(start, end))
    }

    fun dispatchContentCmd(cmd: ByteArray) {
        // The limit is 3 - 1 = 2, so funMain and funSub always exist. Shorter content is dropped
        // silently.
        if (cmd.size < CMD_HAS_DATA_MIN_LEN - 1) {
            return
        }
        var hasHandled = false
        val funMain = cmd[0].toUByte().toInt()
        val funSub = cmd[1].toUByte().toInt()
        try {
            if (mHm.indexOfKey(funMain) >= 0) {
                val handler = mHm[funMain]

                // A skipped command leaves hasHandled false, so it still reaches defaultHandleCmd.
                if (GlobalValue.mainInfo.isArmOff && !handler.isHandleWhenArmOff()) {
                    Log.e(TAG, "dispatchContentCmd not handleCmd: cmd=${NumberUtils.byteArrayToHexString(cmd, " ")}")
                } else {
                    hasHandled = handler.handleCmd(funMain, funSub, cmd)
                }
            }
            if (!hasHandled) {
                defaultHandleCmd(funMain, funSub, cmd)
            }
        } catch (e: Exception) {
            Log.e(TAG, "dispatchCmd exception!!!")
            e.printStackTrace()
        }
    }

    private fun defaultHandleCmd(funMain: Int, funSub: Int, cmd: ByteArray) {
        if (DebugConfig.MCU_DEBUG) {
            Log.d(
                TAG,
                "UnHandled CMD funMain=$funMain, funSub=$funSub, cmd=${NumberUtils.byteArrayToHexString(cmd, " ")}"
            )
        }
    }

    fun register(cmdKey: Int, cmdHandler: CmdHandler) {
        mHm.put(cmdKey, cmdHandler)
    }

    fun dispatchCanbusCmd(cmd: ByteArray?) {
        CarServiceMain.getCallbackManager().callbackCanbusData(cmd)
    }

    companion object {
        private const val TAG = "Car-McuCmdHandler"

        const val CMD_HAS_DATA_MIN_LEN = 3//最短带数据的命令

        private var INSTANCE_INIT = false
    }
}
