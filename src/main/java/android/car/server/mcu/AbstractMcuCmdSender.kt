/*
 * Forwards outgoing MCU traffic to a single McuCore. Raw data goes out unchanged, from offset 0
 * for the array's full length. Each command call first reads counter, which gives a new number on
 * every read, and passes that number with the payload to postCmd. The class is abstract, so
 * subclasses complete it.
 */
package android.car.server.mcu

import android.car.server.mcu.sender.AudioSetSender
import android.car.server.mcu.sender.BaseSender
import android.car.server.mcu.sender.BtSender
import android.car.server.mcu.sender.CanbusSender
import android.car.server.mcu.sender.Car3gSender
import android.car.server.mcu.sender.DataStateSender
import android.car.server.mcu.sender.DvdSender
import android.car.server.mcu.sender.FactorySender
import android.car.server.mcu.sender.FrontBackViewSender
import android.car.server.mcu.sender.GpsSender
import android.car.server.mcu.sender.IrCmdSender
import android.car.server.mcu.sender.KeySender
import android.car.server.mcu.sender.MachineStateSender
import android.car.server.mcu.sender.MainFlagSender
import android.car.server.mcu.sender.ModeSyncSender
import android.car.server.mcu.sender.OriginalSender
import android.car.server.mcu.sender.RadioSender
import android.car.server.mcu.sender.RequestMuteSender
import android.car.server.mcu.sender.SysMainSender
import android.car.server.mcu.sender.SysSetSender
import android.car.server.mcu.sender.TimeSender
import android.car.server.mcu.sender.TvSender
import android.car.server.mcu.sender.VideoSender
import android.car.server.mcu.sender.VolumeSender
import android.car.server.mcu.sender.WheelSender

/**
 * the action to send cmd to mcu
 */
abstract class AbstractMcuCmdSender(private val mMcuCore: McuCore) : BaseSender, VolumeSender, KeySender,
    GpsSender, FactorySender, CanbusSender, WheelSender, MachineStateSender, OriginalSender, DataStateSender,
    SysSetSender, AudioSetSender, ModeSyncSender, MainFlagSender, TimeSender, TvSender, Car3gSender,
    RequestMuteSender, IrCmdSender, RadioSender, BtSender, FrontBackViewSender, DvdSender, VideoSender,
    SysMainSender {
    /**
     * Holds the next sequence number. It starts at 0 and only the counter getter advances it.
     */
    private var mCounter = 0
    override fun clearSendQueue() {
        mMcuCore.clearSendQueue()
    }

    override fun sendRawData(data: ByteArray) {
        mMcuCore.postRawData(data, 0, data.size)
    }

    /**
     * Each command send reads counter exactly once, so consecutive sends carry 0, 1, 2 and so on.
     * sendRawData does not use up a number.
     */
    override fun sendCmd(vararg bs: Byte) {
        mMcuCore.postCmd(counter, *bs)
    }

    override fun sendCmdByArray(bs: ByteArray) {
        mMcuCore.postCmd(counter, *bs)
    }

    override fun sendCmd(vararg ins: Int) {
        mMcuCore.postCmd(counter, *ins)
    }

    /**
     * This is a post-increment: it returns the current value and then bumps it, so any read, even
     * one only for logging, uses up a number.
     */
    override val counter: Int
        get() = mCounter++
}
