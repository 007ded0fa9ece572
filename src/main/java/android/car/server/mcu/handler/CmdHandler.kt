/*
 * Base for MCU command handlers. handleCmd wraps the raw bytes in a ByteBufferWrapper and hands
 * them, with the main and sub function codes, to the subclass's onHandleCmd, returning its Boolean
 * unchanged. Shared state is taken from global singletons when a handler is built. Requests from
 * the MCU are forwarded to the callback manager, and app changes are sent out through EventSender.
 */
package android.car.server.mcu.handler

import android.car.server.CarServiceMain
import android.car.server.callback.CallbackManager
import android.car.server.config.DebugConfig
import android.car.server.data.DataManager
import android.car.server.eventhub.EventSender
import android.car.server.main.GlobalValue
import android.car.server.mcu.McuCmdHandler
import android.car.utils.ByteBufferWrapper
import android.os.Bundle
import android.util.Log

/**
 * 指令处理类，负责
 *      1. 处理接收到的MCU指令
 *      2. 处理MCU请求
 */
abstract class CmdHandler(
        @JvmField protected val mMCH: McuCmdHandler,
        flags: Int
) {
    companion object {
        private val TAG = CmdHandler::class.java.simpleName

        /**
         * isHandleWhenArmOff tests only this bit. For example, flags 0x03 give true and flags 0x02
         * give false.
         */
        const val FLAG_HANDLE_WHEN_ARM_OFF   = 0x01
    }

    // 公共成员
    @JvmField protected val mMainInfo: GlobalValue.MainInfo = GlobalValue.mainInfo
    @JvmField protected val mDataManager: DataManager = DataManager.instance
    /**
     * Read once at construction, so each handler keeps the reference it got then.
     */
    @JvmField protected val mCallbackManager: CallbackManager = CarServiceMain.getCallbackManager()

    ///////////////////////////////////////////////////////////////////////////////////////
    private val mFlags = flags

    /**
     * There is no length check here, so an empty array is still wrapped and passed to onHandleCmd.
     */
    fun handleCmd(funMain: Int, funSub: Int, cmd: ByteArray): Boolean {
        val bbw = ByteBufferWrapper.wrap(cmd)
        return onHandleCmd(funMain, funSub, bbw)
    }

    fun isHandleWhenArmOff() = mFlags and FLAG_HANDLE_WHEN_ARM_OFF == FLAG_HANDLE_WHEN_ARM_OFF

    fun onMcuRequest(key: String, argInt: Int, data: Bundle?) {
        if (DebugConfig.MCU_DEBUG) Log.d(TAG, "onMcuRequest: key=$key, argInt=$argInt")
        mCallbackManager.callbackMcuRequest(key, argInt, data)
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    abstract fun onHandleCmd(funMain: Int, funSub: Int, bbw: ByteBufferWrapper): Boolean

    /**
     * Gated on the protocol flag, unlike sendMcuAppStateChangedV0, which always sends.
     */
    fun sendMcuAppModeChangedV0(appId: Int, type: Int) {
        // 仅在MCU协议版本不属于11之后时向系统发送应用变化事件
        if (!mMainInfo.isProtocolAfter11) {
            EventSender.sendMcuAppChanged(appId, type)
        }
    }

    fun sendMcuAppStateChangedV0(appId: Int, type: Int) {
        EventSender.sendMcuAppChanged(appId, type)
    }

    /**
     * True while the MCU data init flag in main info is still false.
     */
    fun isMcuDataNoInit() = !mMainInfo.isMcuDataInitComplete
}
