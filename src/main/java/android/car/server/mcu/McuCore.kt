/*
 * Frames commands and carries them over a serial link to the MCU, and turns the bytes that come
 * back into dispatched commands. Outgoing frames are checked against the ArmOff/ArmOk gates in
 * postRawData, copied into mWriteQueue, and written one at a time on the write HandlerThread,
 * spaced by a minimum interval. McuReadThread opens the UART, reads bytes into mCmdBuffer, and
 * hands each validated frame to mMcuHandler, which dispatches it to McuCmdHandler. mMcuHandler
 * also runs an 8-second check that reopens or re-arms the port if no accepted frame arrived. Call
 * onCreate before posting anything, because the write handler is created there.
 */
package android.car.server.mcu

import android.car.base.Uart
import android.car.server.ServerBean
import android.car.server.car_original.zhtd.OsuZhtdService
import android.car.server.car_original.zhtd.ZhtdCmdSender
import android.car.server.config.DebugConfig
import android.car.server.eventhub.EventHub
import android.car.server.main.GlobalValue
import android.car.server.main.MainConfig
import android.car.server.mcu.sender.SysMainSender
import android.car.server.utils.HandlerThreadHelper
import android.car.utils.ByteArrayBuffer
import android.car.utils.NumberUtils
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.os.SystemProperties
import android.util.Log
import java.io.FileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.util.Arrays
import java.util.LinkedList

class McuCore : ServerBean {
    interface McuCmdListener {
        fun onMcuCmdRecv(cmd: ByteArray)
        fun onMcuCmdSend(cmd: ByteArray)
    }

    companion object {
        private const val TAG = "Car-McuCore"

        /**
         * Class-wide flag that makes this a one-instance class: the init block throws if a second
         * McuCore is constructed in the same process.
         */
        private var INSTANCE_INIT = false
        private const val MSG_WRITE_DIRECT = 1
        private const val MSG_WRITE_QUEUE = 2
        private const val MSG_MCU_INIT_CHECK = 100 //MCU初始化检查消息

        /**
         * Both intervals are milliseconds, because they are compared with SystemClock.uptimeMillis
         * differences and used as message delays.
         */
        const val INIT_DATA_MIN_WRITE_INTERVAL = 20 //初始化数据读取时的最小发送间隔
        const val DEF_MIN_WRITE_INTERVAL = 10 //默认的最小发送间隔

        //初始化检查超时未收到MCU数据时, 是否需要重开串口
        private val mcuReopenUart: Boolean
            get() = SystemProperties.getBoolean("persist.car.mcu_reopen_uart", true)

        /**
         * @param cmd 命令内容, 比如func data ...
         */
        private fun makeCmd(counter: Int, vararg cmd: Byte): ByteArrayBuffer {
            // The frame is a fixed byte, a length equal to 2 + cmd.size, the counter, the cmd
            // bytes, a checksum and a fixed last byte. For example, two cmd bytes give a length
            // byte of 4 and a 7-byte frame.
            val buffer = ByteArrayBuffer(2 + cmd.size + 1)
            buffer.put((-86).toByte())
            buffer.put(2 + cmd.size) //len
            buffer.put(counter) //counter
            buffer.put(cmd, 0, cmd.size)
            val bytes = buffer.array()
            // The checksum is computed by checksumRange over the array from index 1 to the current
            // position, so it covers the length, counter and cmd bytes but not the first byte.
            buffer.put(McuCmdParse.checksumRange(bytes, 1, buffer.position()).toInt())
            buffer.put(85)
            return buffer
        }
    }

    private val mMcuHandlerThread: HandlerThread
    private val mMcuHandler: McuHandler
    /**
     * Cleared at each pass of the read loop and set only in onMcuCmd, and only after a frame
     * passes its checks and both main-info readiness gates; the init check reads it.
     */
    private var mHasReceivedMcuCmd = false

    inner class McuHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Fires 8 s after startMcuInitCheck. If no accepted frame came in, it either asks
                // the read thread to reopen the port and closes the current one, which sends the
                // read loop back to openUart, or it simply starts another 8 s wait.
                MSG_MCU_INIT_CHECK -> {
                    Log.e(
                        TAG,
                        "handleMessage MSG_MCU_INIT_CHECK mHasReceivedMcuCmd=" + mHasReceivedMcuCmd
                    )

                    if (!mHasReceivedMcuCmd) {
                        if (mcuReopenUart) {
                            mMcuReadThread!!.setNeedReopenUart(true)
                            closeUart()
                        } else {
                            startMcuInitCheck()
                        }
                    }
                }
            }
        }
    }

    private val mMainInfo: GlobalValue.MainInfo
    private val mUart: Uart
    private var mUartInput: InputStream? = null
    private var mUartOutput: OutputStream? = null
    private var mMcuWriteThread: HandlerThread? = null
    private var mMcuWriteHandler: McuWriteHandler? = null
    /**
     * Shared between the posting threads and the write handler; every access is synchronized on
     * the list itself.
     */
    private val mWriteQueue = LinkedList<WriteItem>()

    //上次写数据到串口的时间
    private var mLastWriteTime: Long = 0
    /**
     * Always true, so postRawData takes the queued path with per-item spacing.
     */
    private val mSendUseQueue = true
    private var mMinWriteInterval = DEF_MIN_WRITE_INTERVAL
    //睡眠时,使用的串口
    private var mSleepUart: Uart? = null

    /**
     * Accumulates raw reads across calls so that McuCmdParse.popCmd can cut whole frames out of
     * it.
     */
    private val mCmdBuffer: ByteArrayBuffer
    private val mReadBuff: ByteArray
    private var mMcuReadThread: McuReadThread? = null

    private val mMcuCmdHandler: McuCmdHandler
    val cmdSender: AbstractMcuCmdSender
    val mMcuConfig: McuConfig
    private val mEventReceiver: McuEventReceiver
    val id3Helper: McuId3Helper

    private var mDebugListener: McuCmdListener? = null

    init {
        Log.e(TAG, "Constructor... mSendUseQueue=$mSendUseQueue, mWriteMinInterval=$mMinWriteInterval")

        // The check and the set are not atomic, so the guard only catches sequential double
        // construction.
        if (INSTANCE_INIT) throw RuntimeException("Car-McuCore INSTANCE already init!")
        INSTANCE_INIT = true
        mMainInfo = GlobalValue.mainInfo
        mUart = Uart()
        mCmdBuffer = ByteArrayBuffer(1024)
        mReadBuff = ByteArray(256)
        mMcuCmdHandler = McuCmdHandler()
        // The sender and config depend on whether OsuZhtdService is enabled; McuEventReceiver and
        // McuId3Helper are built from whichever sender is chosen.
        if(OsuZhtdService.isEnable()){
            cmdSender = ZhtdCmdSender(this)
            mMcuConfig = McuConfig(false,false,false)
        }else{
            cmdSender = McuCmdSender(this)
            mMcuConfig = McuConfig()
        }
        mEventReceiver = McuEventReceiver(this, cmdSender)
        // The cast requires whichever sender was chosen to be a SysMainSender.
        id3Helper = McuId3Helper(cmdSender as SysMainSender)  //强制转换

        mMcuHandlerThread = HandlerThreadHelper.makeHandlerThread("CarMcuHandler")
        mMcuHandlerThread.start()
        mMcuHandler = McuHandler(mMcuHandlerThread.looper)
    }

    override fun onCreate() {
        Log.e(TAG, "onCreate...")
        EventHub.registerEventListener(mEventReceiver)
        // The write thread must exist before anything posts, because sendNextWriteQueueMessage
        // dereferences mMcuWriteHandler with !!.
        initWrite()
        initRead()
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy...")
        EventHub.unregisterEventListener(mEventReceiver)
        // The quit flag stops both read loops, and interrupt breaks the 1 s or 2 s sleeps; closing
        // the UART also makes the pending read fail or end.
        mMcuReadThread?.setQuitFlag(true)
        mMcuReadThread?.interrupt()
        closeUart()
        mMcuWriteThread?.quitSafely()
        mMcuHandlerThread.quitSafely()
    }

    /**
     *  设置串口写数据的最小发送间隔
     */
    private fun setWriteMinInterval(interval: Int) {
        Log.d(TAG, "setWriteMinInterval interval=$interval")
        mMinWriteInterval = interval
    }

    /**
     * Takes effect only for commands posted afterwards, because each WriteItem captures the
     * interval at enqueue time.
     */
    fun setInitArmDataState(bInit: Boolean) {
        if (bInit) {
            setWriteMinInterval(INIT_DATA_MIN_WRITE_INTERVAL)
        } else {
            setWriteMinInterval(DEF_MIN_WRITE_INTERVAL)
        }
    }

    /**
     * 启动写串口线程
     */
    private fun initWrite() {
        mMcuWriteThread = HandlerThreadHelper.makeHandlerThread("CarMcuWriteThread")
        Log.e(TAG, "startWriteThread...")
        mMcuWriteThread!!.start()
        val looper = mMcuWriteThread!!.looper
        mMcuWriteHandler = McuWriteHandler(looper!!)
    }

    inner class McuWriteHandler(looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_WRITE_DIRECT -> {
                    val cmd = msg.obj as? ByteArray
                    if (cmd != null) {
                        writeRawData(cmd, msg.arg1, msg.arg2)
                    }
                }
                // Pops one item under the lock, writes it outside the lock, and re-schedules
                // itself only while items remain, so at most one MSG_WRITE_QUEUE chain runs at a
                // time.
                MSG_WRITE_QUEUE -> {
                    var bytes: ByteArray? = null
                    var interval = 0
                    var sendNextFlag = false
                    //从队列中取第一个数据发送
                    synchronized(mWriteQueue) {
                        if (!mWriteQueue.isEmpty()) {
                            val item = mWriteQueue.pop()
                            bytes = item.cmd
                            interval = item.minInterval
                        }
                        if (!mWriteQueue.isEmpty()) {
                            sendNextFlag = true
                        }
                    }
                    if (bytes != null) {
                        // The time is recorded before the write so the next delay is measured from
                        // when this frame started.
                        mLastWriteTime = SystemClock.uptimeMillis()
                        writeRawData(bytes!!, 0, bytes!!.size)
                    }
                    if (sendNextFlag) {
                        // Uses the popped item's own interval to space out the next frame.
                        sendNextWriteQueueMessage(interval)
                    }
                }
            }
        }
    }

    private fun initRead() {
        mMcuReadThread = McuReadThread()
        mMcuReadThread!!.uncaughtExceptionHandler = HandlerThreadHelper.gUncaughtExceptionHandler

        Log.e(TAG, "startReadThread...")
        mMcuReadThread!!.start()
    }

    @JvmOverloads
    fun openUart(reopenMode: Boolean = false): Boolean {
        val path = MainConfig.MCU_UART
        val baudrate = MainConfig.MCU_BAUDRATE
        Log.e(TAG, "openUart path=$path, buadrate=$baudrate")

        try {
            // Reopening closes the existing streams first, so the old input and output are never
            // reused.
            if (mUart.isOpen) {
                closeUart()
            }

            //重开模式下, 先以9600打开一次串口
            if (reopenMode) {
                // In reopen mode the port is first opened at 9600 and closed right away, and only
                // then opened at the configured baud rate. A failure here is logged and the real
                // open still goes ahead.
                Log.e(TAG, "openUart reopenMode, open first for 9600...")
                try {
                    if (mUart.open(path, 9600)) {
                        mUart.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // The streams are only stored on success; while mUartInput stays null, the read thread
            // keeps retrying.
            if (mUart.open(path, baudrate)) {
                mUartInput = mUart.inputStream
                mUartOutput = mUart.outputStream
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    fun closeUart() {
        Log.e(TAG, "closeUart...")
        try {
            // Nulling both streams makes loopOnce return 1000 and writeRawData return false until
            // the port is opened again.
            if (mUart.isOpen) {
                if (mUartInput != null) {
                    mUartInput!!.close()
                    mUartInput = null
                }
                if (mUartOutput != null) {
                    mUartOutput!!.close()
                    mUartOutput = null
                }
                mUart.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //读线程已准备好
    fun readThreadReady() {
        Log.e(TAG, "readThreadReady...")
        //串口初始化准备完毕(mUartInput != null)
        mMainInfo.isMcuReadThreadReady = true
        // Arms the first 8 s init check once the port is open.
        startMcuInitCheck()
    }

    private fun startMcuInitCheck() {
        // Removing first means that repeated calls restart the timer rather than queueing several
        // checks.
        mMcuHandler.removeMessages(MSG_MCU_INIT_CHECK)
        //MCU初始化检查的超时时间
        mMcuHandler.sendEmptyMessageDelayed(MSG_MCU_INIT_CHECK, 8 * 1000L)
    }

    /**
     * 返回需要休眠的毫秒数, 串口未打开或读取出错时返回1000
     */
    private fun loopOnce(): Int {
        // Returns the number of ms the caller should sleep: 1000 when there is no input or a read
        // throws, otherwise 0. A read of 0 only logs a timeout, and a negative length does
        // nothing.
        val input = mUartInput
        if (input == null) {
            Log.e(TAG, "loopOnce mUartInput=null...")
            return 1000
        }

        var readLen = 0
        try {
            readLen = input.read(mReadBuff)
            if (readLen > 0) {
                if (DebugConfig.MCU_RAW_CMD_DEBUG) {
                    Log.e(
                        TAG, "RecvRawMcu:" + NumberUtils.byteArrayToHexString(
                            mReadBuff, 0, readLen, " "
                        )
                    )
                }
            } else if (readLen == 0) {
                Log.e(TAG, "RecvMcu Timeout...")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 1000
        }

        if (readLen > 0) {
            //先把数据放入buffer中
            mCmdBuffer.put(mReadBuff, 0, readLen)
            //循环取出MCU协议数据
            var cmd: ByteArray?
            do {
                // popCmd is called until it returns null, so several frames that arrive in one
                // read are each dispatched in order.
                cmd = McuCmdParse.popCmd(mCmdBuffer)
                if (cmd != null) {
                    onMcuCmd(cmd)
                }
            } while (cmd != null)
        }
        return 0
    }

    private fun onMcuCmd(cmd: ByteArray) {
        // Frames that fail the checksum or length check are dropped with Log.wtf and never count
        // as received for the init check.
        if (McuCmdParse.checkCmdChecksum(cmd) && McuCmdParse.checkCmdLen(cmd)) {
            if (DebugConfig.MCU_CMD_DEBUG) {
                Log.e(TAG, "RecvMcu:" + NumberUtils.byteArrayToHexString(cmd, " "))
            }
        } else {
            Log.wtf(TAG, "Checksum or len check fail!")
            return
        }

        //主Handler未就绪时, 忽略MCU数据
        if (!mMainInfo.isMainHandlerReady) {
            Log.e(
                TAG,
                "RecvMcu: ignore cmd, when isMainHandlerReady=false:" + NumberUtils.byteArrayToHexString(
                    cmd
                    , " "
                )
            )
            return
        }

        //未发送ArmOk时, 忽略MCU数据
        if (!mMainInfo.isSendArmOk) {
            Log.e(
                TAG,
                "RecvMcu: ignore cmd, when isSendArmOk=false:" + NumberUtils.byteArrayToHexString(
                    cmd
                    , " "
                )
            )
            return
        }
        // Written on the read thread and read on mMcuHandler's thread by the init check.
        mHasReceivedMcuCmd = true

        // Dispatch runs on mMcuHandler's thread, not on the read thread, so slow handling doesn't
        // stall reads. The debug listener is called after dispatch, and an exception in either is
        // only printed.
        mMcuHandler.post {
            try {
                mMcuCmdHandler.dispatchRawCmd(cmd)

                val listener = mDebugListener
                if (listener != null) {
                    listener.onMcuCmdRecv(cmd)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun writeRawData(data: ByteArray, offset: Int, count: Int): Boolean {
        if (mUartOutput == null) {
            if (DebugConfig.MCU_CMD_DEBUG) {
                Log.e(TAG, "Mcu UartOutput is null!")
            }
            return false
        }

        try {
            if (DebugConfig.MCU_CMD_DEBUG) {
                Log.e(TAG, "SendMcu:" + NumberUtils.byteArrayToHexString(data, offset, count, " "))
            }
            mUartOutput!!.write(data, offset, count)

            val listener = mDebugListener
            if (listener != null) {
                // The listener gets exactly the bytes written; the array is copied only when a
                // sub-range was sent.
                val sentBytes = if (offset == 0 && count == data.size) {
                    data   //完全相等
                } else {
                    data.copyOfRange(offset, offset + count)
                }
                listener.onMcuCmdSend(sentBytes)
            }

            return true

        } catch (e: Exception) {
            Log.e(TAG, "Mcu Uart write error!")
            e.printStackTrace()
        }

        return false
    }

    inner class McuReadThread : Thread("CarMcuReadThread") {

        //单独记录是否需要重开串口
        private var mNeedReopenUart = false

        private var mQuitFlag = false

        @Synchronized
        fun setNeedReopenUart(needReopenUart: Boolean) {
            mNeedReopenUart = needReopenUart
        }

        @Synchronized
        fun setQuitFlag(bQuit: Boolean) {
            mQuitFlag = bQuit
        }

        override fun run() {
            Log.v(TAG, "McuReadThread run +++++++++++++")

            // Each outer pass resets the ready flag and the received flag, so after a reopen the
            // readiness and the 8 s check start over.
            do {
                mMainInfo.isMcuReadThreadReady = false
                mHasReceivedMcuCmd = false

                // Retries every 2 s until a port opens or quit is set. mNeedReopenUart selects the
                // 9600 pre-open and is cleared once the open succeeds.
                while ((mUartInput == null || mNeedReopenUart) && !mQuitFlag) {
                    openUart(mNeedReopenUart)
                    if (mUartInput == null) {
                        try {
                            sleep(2000)
                        } catch (ignored: InterruptedException) {
                        }
                    } else {
                        mNeedReopenUart = false
                        break
                    }
                }

                while (!mQuitFlag) {
                    // Runs once per opened port: readThreadReady sets isMcuReadThreadReady, which
                    // keeps this from repeating.
                    if (!mMainInfo.isMcuReadThreadReady && mUartInput != null) {
                        readThreadReady()
                    }

                    val sleep = loopOnce()
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep.toLong())
                        } catch (ignored: InterruptedException) {
                        }
                    }

                    // Set by the init-check timeout; breaking here sends the thread back to the
                    // open loop in reopen mode.
                    if (mNeedReopenUart) {
                        break
                    }
                }
            } while (!mQuitFlag)

            Log.v(TAG, "McuReadThread run -------------")
        }
    }

    private class WriteItem constructor(val cmd: ByteArray, val minInterval: Int)

    fun postRawData(data: ByteArray, offset: Int, count: Int): Boolean {
        //确定是否允许发送ArmOff
        val allowArmOff = (data[3] == 1.toByte() &&
                data[4] == 13.toByte()) ||
                (data[3] == 17.toByte() &&
                        data[4] == 69.toByte())
        /**
         * Indexes 3 and 4 of data are the first two cmd bytes of a makeCmd frame. While the arm is
         * off, only the two pairs listed in allowArmOff pass; before ArmOk has been sent, only the
         * (1, 3) pair passes. Rejected frames return false without being queued.
         */
        if (mMainInfo.isArmOff && !allowArmOff) {
            Log.e(TAG, "Arm if off, only allow send ArmOff")
            return false
        }
        val allowArmOk =
            data[3] == 1.toByte() && data[4] == 3.toByte()
        if (!mMainInfo.isSendArmOk && !allowArmOk) {
            Log.e(
                TAG,
                "Mcu not connected, only allow send ArmOk! cmd=" + NumberUtils.byteArrayToHexString(
                    data,
                    offset,
                    count,
                    " "
                )
            )
            return false
        }

        if (mSendUseQueue) {
            var emptyFlag = false
            synchronized(mWriteQueue) {
                emptyFlag = mWriteQueue.isEmpty()
                // The range is copied so that the caller may reuse data after this returns.
                val cmd = Arrays.copyOfRange(data, offset, offset + count)
                mWriteQueue.add(WriteItem(cmd, mMinWriteInterval))
            }
            // Only the post that finds the queue empty starts the write chain; later posts rely on
            // the handler re-scheduling itself.
            if (emptyFlag) { //开启任务
                sendNextWriteQueueMessage(mMinWriteInterval)
            }
        } else {
            if (mMcuWriteHandler != null) {
                mMcuWriteHandler!!.sendMessage(
                    mMcuWriteHandler!!.obtainMessage(
                        MSG_WRITE_DIRECT, offset,
                        count, data
                    )
                )
            }
        }
        return true
    }

    /**
     * @param cmd 命令内容, 比如func data ...
     */
    fun postCmd(counter: Int, vararg cmd: Byte): Boolean {
        val buffer = makeCmd(counter, *cmd)

        val data = buffer.array()

        // Only buffer.position() bytes are sent, which is the length of the built frame.
        return postRawData(data, 0, buffer.position())
    }

    fun postCmd(counter: Int, vararg cmd: Int): Boolean {
        // The ints are converted by NumberUtils.intArrayToByteArray and then framed by the byte
        // overload.
        val data = NumberUtils.intArrayToByteArray(cmd)
        return postCmd(counter, *data)
    }

    fun clearReadQueue() {
    }

    fun clearSendQueue() {
        synchronized(mWriteQueue) {
            // Clearing under the queue lock, together with dropping pending messages, stops the
            // write chain until the next post finds the queue empty.
            mWriteQueue.clear()
            if (mMcuWriteHandler != null) {
                mMcuWriteHandler!!.removeCallbacksAndMessages(null)
            }
        }
    }

    private fun sendNextWriteQueueMessage(interval: Int) {

        // Delay is interval minus the time since the last write, floored at 0. With interval 20
        // and a write 5 ms ago it waits 15 ms; after 30 ms, or with a negative difference, it
        // sends at once.
        val diff = SystemClock.uptimeMillis() - mLastWriteTime
        val delay = if (diff < 0) {
            0
        } else if (diff < interval) {
            (interval - diff).toInt()
        } else 0

        if (DebugConfig.MCU_CMD_DEBUG) {
            Log.e(TAG, "sendNextWriteQueueMessage delay=$delay")
        }
        mMcuWriteHandler!!.sendEmptyMessageDelayed(MSG_WRITE_QUEUE, delay.toLong())
    }

    /*debug测试******************************************************************/
    fun testMcuRawCmd(cmd: ByteArray) {
        mMcuCmdHandler.dispatchRawCmd(cmd)
    }

    fun testMcuContentCmd(cmd: ByteArray) {
        mMcuCmdHandler.dispatchContentCmd(cmd)
    }

    fun testCanbusCmd(cmd: ByteArray) {
        mMcuCmdHandler.dispatchCanbusCmd(cmd)
    }

    /*睡眠时处理******************************************************************/
    /**
     * 睡眠时使用单独打开的串口发送命令
     */
    fun sendCmdInSleep(counter: Int, vararg cmd: Byte) {
        //1. make cmd
        val buffer = makeCmd(counter, *cmd)

        //2. send cmd
        try {
            // Uses its own Uart, opened lazily and kept open until notifySleepState. It writes
            // synchronously on the caller's thread and skips the queue and the ArmOff/ArmOk gates.
            if (mSleepUart == null) {
                mSleepUart = Uart()
            }
            if (!mSleepUart!!.isOpen) {
                mSleepUart!!.open(MainConfig.MCU_UART, MainConfig.MCU_BAUDRATE)
            }

            val outputStream = mSleepUart!!.outputStream
            outputStream.write(buffer.array(), 0, buffer.position())
            outputStream.flush()
            Log.e(TAG, "sendCmdInSleep use new Uart...")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendCmdInSleep(counter: Int, vararg cmd: Int) {
        val data = NumberUtils.intArrayToByteArray(cmd)
        return sendCmdInSleep(counter, *data)
    }

    fun notifySleepState(inSleep: Boolean) {
        //关闭睡眠中打开的串口
        if (mSleepUart != null) {
            // The sleep UART is closed whatever value inSleep has; the next sendCmdInSleep opens a
            // new one.
            mSleepUart!!.close()
            mSleepUart = null
        }
    }

    /**
     * Receive callbacks arrive on mMcuHandler's thread, and send callbacks arrive on the thread
     * that wrote, normally the write thread.
     */
    fun setDebugListener(listener: McuCmdListener?) {
        mDebugListener = listener
    }

    override fun dump(fd: FileDescriptor?, pw: PrintWriter?, args: Array<String>?) {

    }

}
