/*
 * Holds one I2C descriptor to the DSP and a handler thread that does every queued write. A caller
 * first opens a bus with open, then queues byte commands with sendDspCmd or sendDspCmdDelay.
 * WriteHandler writes each command on that thread in the order they fall due, and counts
 * consecutive failures for isWriteDataFail. readDspData runs on the caller's thread, so it is not
 * ordered against queued commands; it shares the instance lock with write. close schedules the
 * native close on the write thread 70 ms ahead.
 */
package android.car.server.dsp.bu32107

import android.car.define.DeviceDefine
import android.car.kotlin.utils.KtUtils
import android.car.lib.libi2c.I2CJni
import android.car.server.config.DebugConfig
import android.car.server.utils.HandlerThreadHelper
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log

class DspCore {

    companion object {
        private const val TAG = "Car-DspCore"
        private const val MSG_WRITE_CMD = 10
        const val I2C_0 = 0
        const val I2C_4 = 4
        const val I2C_5 = 5
        private const val DSP_I2C_ADDR = 0x40

        /**
         * Runs once during the class's static initialization, so the native library behind I2CJni
         * is loaded before any instance calls it.
         */
        init {
            System.loadLibrary("i2cjni")
        }
    }

    private var mFd = -1
    /**
     * doWriteCmd sets this back to 0 on success and adds one on failure, so 4 failures then a
     * success leave 0, while 5 failures in a row make isWriteDataFail true.
     */
    private var mWriteDataFailCount = 0

    // Thread priority -16 (audio)
    val mWriteThread: HandlerThread = HandlerThreadHelper.makeHandlerThread("Car-DspWrite", -16)

    init {
        // Property initializers and init blocks run in declaration order, so the thread is already
        // running when mWriteHandler below reads its looper.
        mWriteThread.start()
    }

    // Created after the thread is started so that its looper is available
    val mWriteHandler: Handler = WriteHandler(mWriteThread.looper)

    fun open(devices: Int): Boolean {
        var ieSuccess = false
        try {
            mFd = I2CJni.native_open(devices, 2)
            ieSuccess = mFd >= 0
            if (ieSuccess && DeviceDefine.isDeviceMtk8321_90()) {
                I2CJni.native_setSlaveAddr(mFd, DSP_I2C_ADDR, true)
                I2CJni.native_setI2cDma_mtk(mFd)
            }
        } catch (e : Exception) {
            // Exceptions are only logged; the result is whatever ieSuccess held when the throw
            // happened, which is true if native_open had already returned a descriptor.
            Log.e(TAG, "open: ${e.message}")
        }
        return ieSuccess
    }

    fun close(): Int {
        if (!isOpen()) {
            Log.w(TAG, "Close failed, i2c did not open")
            return -1
        }
        var ret = 1
        try {
            // Commands already due within 70 ms are written before the close. A command due later
            // finds mFd at -1 and counts as a failed write. This returns 1 at once, since ret is
            // read before the runnable runs, so the native result only reaches the log.
            mWriteHandler.postDelayed(object : Runnable {
                override fun run() {
                    ret = I2CJni.native_close(mFd)
                    mFd = -1
                    Log.d(TAG, "close i2c, ret=$ret")
                }

            }, 70)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    private fun write(data : ByteArray): Int {
        if (!isOpen()) {
            Log.e(TAG, "write: fail fd < 0 ")
            return -1
        }
        var ret = -1
        try {
            // The lock keeps a write from landing between the MTK write-then-read pair in
            // readDspData.
            ret = synchronized(this) {
                if (DeviceDefine.isDeviceMtk8321_90()) I2CJni.native_writeData_mtk(mFd, DSP_I2C_ADDR, data)
                else I2CJni.native_writeData(mFd, DSP_I2C_ADDR, data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (DebugConfig.AUDIO_DEBUG) {
            Log.e(TAG, "write: data: ${with(KtUtils) { data.toHexString(",") }}, ret=$ret")
        }
        return ret
    }

    fun isWriteDataFail() : Boolean {
        return mWriteDataFailCount >= 5
    }

    fun isOpen(): Boolean {
        return mFd >= 0
    }

    fun sendDspCmd(cmd: ByteArray): Boolean {
        // The array is queued by reference, so changing it before the write runs changes the bytes
        // sent.
        if (!isOpen() || !mWriteThread.isAlive) {
            return false
        }
        return mWriteHandler.sendMessage(mWriteHandler.obtainMessage(MSG_WRITE_CMD, cmd))
    }

    fun sendDspCmdDelay(cmd: ByteArray, delay: Long): Boolean {
        if (!isOpen() || !mWriteThread.isAlive) {
            return false
        }
        // delay is in milliseconds; a command queued later with a shorter delay can reach the bus
        // first.
        return mWriteHandler.sendMessageDelayed(mWriteHandler.obtainMessage(MSG_WRITE_CMD, cmd), delay)
    }

    fun readDspData(addr: Int, out: ByteArray): Int {
        // Returns 0 when closed, where write returns -1.
        if (!isOpen()) {
            return 0
        }
        val cmd = with(KtUtils) { byteArrayOf(0xD0.toByte(), 0x00, addr.byte_(1), addr.byte_(0)) }
        return if (DeviceDefine.isDeviceMtk8321_90()) {
            // On MTK the request and the read are two native calls held under one lock; only the
            // read result is returned.
            synchronized(this) {
                val writeRet = I2CJni.native_writeData_mtk(mFd, DSP_I2C_ADDR, cmd)
                val readRet = I2CJni.native_readData_mtk(mFd, DSP_I2C_ADDR, out)
                if (DebugConfig.AUDIO_DEBUG) {
                    Log.e(TAG, "readDspData writeRet=$writeRet, readRet=$readRet")
                }
                readRet
            }
        } else {
            I2CJni.native_writeAndReadData(mFd, DSP_I2C_ADDR, cmd, DSP_I2C_ADDR, out)
        }
    }

    inner class WriteHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            // Messages with any other what value, or whose obj is not a ByteArray, are dropped
            // without a write or a change to the failure count.
            if (msg.what == MSG_WRITE_CMD) {
                val cmd = msg.obj as? ByteArray
                if (cmd != null) {
                    doWriteCmd(cmd)
                }
            }
        }

        fun doWriteCmd(cmd: ByteArray): Boolean {
            val ret = write(cmd)
            if (ret >= 0) {
                mWriteDataFailCount = 0
            } else {
                mWriteDataFailCount ++
                Log.e(TAG, "doWriteCmd: write ret=$ret, mWriteDataFailCount=$mWriteDataFailCount")
            }
            return ret >= 0
        }

    }

}
