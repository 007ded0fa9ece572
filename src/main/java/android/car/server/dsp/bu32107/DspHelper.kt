/*
 * Drives a DSP chip over I2C through DspCore. initDsp opens the bus, resets the chip and loads
 * register values from an asset file, then writes default volume, beep, digital IO, EQ, sub and
 * output settings. Public setters turn volume levels, dB values, mixer flags and effect parameters
 * into register writes, each framed as two address bytes plus data and handed to DspCore. Several
 * selector registers are mirrored in fields so bit edits start from the last written value, and
 * some setters skip unchanged writes; shutdown clears those mirrors. setDspStatus moves between
 * NotInit and InitCompleted, notifies a listener and starts or stops a 4-second poll on DspCore's
 * write handler that reinitialises the chip when a register reads back certain values.
 */
package android.car.server.dsp.bu32107

import android.car.define.DeviceDefine
import android.car.kotlin.utils.KtUtils.byte_
import android.car.kotlin.utils.KtUtils.clearBits
import android.car.kotlin.utils.KtUtils.setBits
import android.car.kotlin.utils.KtUtils.toHexString
import android.car.server.R
import android.car.server.config.DebugConfig
import android.car.utils.NumberUtils
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemProperties
import android.util.Log
import android.widget.Toast
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.util.Locale
import kotlin.math.abs

/**
 * DSP 辅助类（BU32107EKV）
 */
class DspHelper(private val mDspManager: CarDspManager) {


    //Flags
    private var mFlagDspSelector1: Byte = 0
    /**
     * Mirror of register 0x0002; setLoudness flips bit 0x08 here and rewrites the whole byte.
     */
    private var mFlagBypass: Byte = 0
    /**
     * Mirror of register 0x0206, edited by setSrVolumeInputSelector.
     */
    private var mFlagDspSelector4: Byte = 0
    /**
     * Mirror of register 0x0010; setDigitalIoDirection compares against it and skips the write
     * when equal, and resetData sets it back to 0.
     */
    private var mFlagDigitalIoDirection: Byte = 0

    /**
     * Called synchronously from setDspStatus, on whichever thread changed the state.
     */
    private var mOnDspStatusChangedListener: OnDspStatusChangedListener? = null
    //Context & Handler & I2c
    private val mUiHandler: Handler
    /**
     * initDsp retries after a failed open and the reinitialisation after a bad reset-register read
     * are posted here.
     */
    private val mWorkHandler: Handler
    /**
     * Owns the I2C bus, the write thread and its handler used for dumps and the status poll.
     */
    private val mDspCore: DspCore
    private val mContext: Context

    //元件数据
    private var mDigitalMixSelector = -0x80
    /**
     * Both mix selectors start at -0x80. Only the low byte of this Int is written (toByte gives
     * 0x80), and the full Int is what the change check compares.
     */
    private var mAnalogMixSelector = -0x80

    // 响度开启时的数字增益补偿(dB)
    private var mDVolBoostLoudDb = 0

    /**
     * Index 0 holds 255 as the mute marker, and indexes 1..40 hold dB values; every level lookup
     * clamps to 0..40 before indexing.
     */
    private val mVolumeTable = IntArray(41)//音量表
    /**
     * Set to mVolumeTable[1], which is -64, by initVolumeTable.
     */
    private var MIN_VOLUME = 0

    /**
     * Written only through setDspStatus and read by mCheckRunnable to decide whether polling
     * continues.
     */
    private var mDspStatus: DspState
    //启动dsp的toast次数
    private var mToastCount: Int = 0

    /**
     * These three are copied once at construction. Later changes to mDspManager's values are not
     * seen here.
     */
    private val mainVolume: Int=mDspManager.mMainVolume
    private val actualVolume:Int=mDspManager.mActualVolume
    //混音状态
    private val mixState:Boolean=mDspManager.mMixState
    /**
     * initVolumeTable has to run here, because the IntArray starts as all zeros and any volume
     * call before it would map every level to 0 dB.
     */
    init {
        mUiHandler = Handler(Looper.getMainLooper())
        mWorkHandler = Handler(mDspManager.workThreadLooper)
        mDspCore = DspCore()
        mDspStatus = DspState.NotInit
        mContext = mDspManager.context
        initVolumeTable()
    }


    /**
     * 初始化dsp总线及寄存器数据
     */
    fun initDsp() {
        Log.e(TAG, "DspHelper: initDsp...")

        // An open bus ends the call here, so a second initDsp does not reinitialise; the
        // reset-register path calls close() before posting initDsp for this reason.
        val isOpen = mDspCore.isOpen()
        if (isOpen) {
            Log.w(TAG, "open fail, i2c has been opened")
            return
        }
        // The default bus is 5 on Px5_90/Px5_10, 4 on Mtk6762_10 when it is not Mtk8321_90, and 0
        // otherwise. The car.hw_dsp_i2c_num property overrides it.
        var defaultBus = if (DeviceDefine.isDevicePx5_90() || DeviceDefine.isDevicePx5_10()) 5 else 0
        if (defaultBus == 0 && !DeviceDefine.isDeviceMtk8321_90() && DeviceDefine.isDeviceMtk6762_10()) {
            defaultBus = 4
        }
        val i2cNum = SystemProperties.getInt("car.hw_dsp_i2c_num", defaultBus)
        val isOpened = mDspCore.open(i2cNum)
        Log.e(TAG, "DspHelper: open i2c-" + i2cNum + " " + if (isOpened) "success" else "fail")
        if (!isOpened) {
            setDspStatus(DspState.NotInit)
            if (mDspManager.isDspBU32107) {
                // mToastCount values 0..3 each schedule a retry 5000 ms later, so four retries
                // follow the first failure; from the fifth failure on only the final toast is
                // shown. resetData sets the count back to 0.
                if (mToastCount <= 3) {
                    mWorkHandler.postDelayed({ initDsp() }, OPEN_I2C_FAILED_DELAYED.toLong())
                    mUiHandler.post {
                        Toast.makeText(
                            mContext,mContext.getString(R.string.dsp_open_devices_fail_reopen),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    mUiHandler.post {
                        Toast.makeText(
                            mContext,mContext.getString(R.string.dsp_open_devices_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                mToastCount++
            }
        }
        // This sequence runs whether or not the open worked. initDspData follows reset, and the
        // specific init steps come after the asset load, so their values win for any register both
        // touch.
        reset()
        initDspData()
        initVolume()
        initBeep()
        initDigitalIO()
        initCoefConfig()
        initSub()
        initDigitalOut()
        // The write-failure flag is checked once, after the whole sequence. The status becomes
        // InitCompleted only when the open succeeded and no write failed, and that status starts
        // the poll.
        if (isOpened && mDspCore.isWriteDataFail()) {
            if (mDspManager.isDspBU32107) {
                mUiHandler.postDelayed({
                    Toast.makeText(
                            mContext,R.string.dsp_i2c_write_data_fail,
                            Toast.LENGTH_LONG
                    ).show()
                }, 6000)
            }
            Log.e(TAG, "initDsp: i2c failed to read and write data")
        }else if (isOpened){
            setDspStatus(DspState.InitCompleted)
        }
        Log.e(TAG, "DspHelper: initDsp end, isOpen=$isOpened")
        // Posted to DspCore's write handler so the register reads run on the write thread, not the
        // caller's.
        mDspCore.mWriteHandler.post {
            dumpAllDspData(null, "")
        }

    }

    /**
     * Reads seven fixed blocks given as (start address, length) and prints each as hex. A null
     * PrintWriter sends the lines to logcat instead.
     */
    fun dumpAllDspData(pw: PrintWriter?, space: String) {
        dumpDspData(1, 8, pw, space)
        dumpDspData(16, 18, pw, space)
        dumpDspData(257, 10, pw, space)
        dumpDspData(512, 9, pw, space)
        dumpDspData(1024, 14, pw, space)
        dumpDspData(2304, 12, pw, space)
        dumpDspData(2560, 6, pw, space)
    }

    private fun dumpDspData(addr: Int, size: Int, pw: PrintWriter?, space: String) {
        val buffer = ByteArray(size)
        val res = mDspCore.readDspData(addr, buffer)
        val address = String.format(Locale.ROOT, "0x%04x", addr)
        val s: String
        // A positive return from readDspData counts as a successful read; otherwise only the
        // address is reported.
        if (res > 0) {
            s = space + "dumpDspData addr=" + address + ", data=" + NumberUtils.byteArrayToHexString(buffer, " ")
        } else {
            s = space + "dumpDspData fail! addr=" + address
        }
        if (pw != null) {
            pw.println(s)
        } else {
            Log.d(TAG, s)
        }
    }

    private fun initSub() {
        initSubFreqRange()
    }

    private fun initSubFreqRange() {
        setSubLpf(11)
    }

    private fun initDigitalIO() {
        initDigitalIODirection()
    }

    private fun initDigitalOut() {
        sendDspCmd(0x0201, 0x04.toByte())
    }

    /**
     * Order matters: the six output registers at 0x0A00 are muted before the chip reset. resetData
     * then sets NotInit, which cancels any pending poll before the bus is closed.
     */
    fun shutdown() {
        shutdownMute(true)
        reset()
        resetData()
        close()
    }

    /**
     * Restores the declared initial values, so the next initDsp's change checks compare against a
     * fresh state.
     */
    private fun resetData() {
        setDspStatus(DspState.NotInit)
        mDigitalMixSelector = -0x80
        mAnalogMixSelector = -0x80
        mFlagDspSelector1 = 0
        mFlagDspSelector4 = 0
        mFlagDigitalIoDirection = 0
        mFlagBypass = 0
        mDVolBoostLoudDb = 0
        mToastCount = 0
    }

    /**
     * Reports success when DspCore.close returns zero or more.
     */
    private fun close(): Boolean {
        setDspStatus(DspState.NotInit)
        val res = mDspCore.close()
        return res >= 0
    }

    //从文件中读取数据并载入DSP板
    private fun initDspData() {
        // Reading stops at end of file or the first empty line, and lines starting with // after
        // trimming are skipped. Only IOException is caught.
        try {
            val inputStream = mContext.assets.open("dsp/through.txt")
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (true) {
                line = reader.readLine()
                if (line == null || line.isEmpty()) {
                    break
                }
                line = line.trim()
                if (line.startsWith("//")) {
                    continue
                }
                val addrData = line.split(" ".toRegex()).toTypedArray()
                // Each token loses its last character before hex parsing; for example the line
                // "0203, 80," yields address 0x0203 and data 0x80, sent as byte -128.
                val addr = addrData[0].substring(0, addrData[0].length - 1).toInt(16)
                val data = addrData[1].substring(0, addrData[1].length - 1).toInt(16)
                sendDspCmd(addr, data.toByte())
            }
            reader.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * 初始化音量表
     * mVolumeTable[0]=255,静音标记
     * mVolumeTable[1]~mVolumeTable[40]对应-64dB~-2dB
     */
    private fun initVolumeTable() {
        mVolumeTable[0] = 255
        mVolumeTable[1] = -64
        mVolumeTable[2] = -58
        mVolumeTable[3] = -53
        mVolumeTable[4] = -48
        mVolumeTable[5] = -44
        mVolumeTable[6] = -41
        mVolumeTable[7] = -39
        mVolumeTable[8] = -37
        mVolumeTable[9] = -35
        mVolumeTable[10] = -33
        mVolumeTable[11] = -31
        mVolumeTable[12] = -30
        mVolumeTable[13] = -29
        mVolumeTable[14] = -28
        mVolumeTable[15] = -27
        mVolumeTable[16] = -26
        mVolumeTable[17] = -25
        mVolumeTable[18] = -24
        mVolumeTable[19] = -23
        mVolumeTable[20] = -22
        mVolumeTable[21] = -21
        mVolumeTable[22] = -20
        mVolumeTable[23] = -19
        mVolumeTable[24] = -18
        mVolumeTable[25] = -17
        mVolumeTable[26] = -16
        mVolumeTable[27] = -15
        mVolumeTable[28] = -14
        mVolumeTable[29] = -13
        mVolumeTable[30] = -12
        mVolumeTable[31] = -11
        mVolumeTable[32] = -10
        mVolumeTable[33] = -9
        mVolumeTable[34] = -8
        mVolumeTable[35] = -7
        mVolumeTable[36] = -6
        mVolumeTable[37] = -5
        mVolumeTable[38] = -4
        mVolumeTable[39] = -3
        mVolumeTable[40] = -2
        MIN_VOLUME = mVolumeTable[1]
    }

    private fun initVolume() {
        // getVolumeValueByDb(0) gives 0x80 or 0x20 = 0xA0, which is written to register 0x010A.
        setDigitalMixVolumeDb(0)//数字混音增益
    }

    /**
     *初始化效果元件
     */
    private fun initCoefConfig() {
        //Eq
        val bandNumber = DspProtocol.EQ_BAND_NUMBER
        // Each EQ band register from 0x0610 upward gets 0x80, one per band in
        // DspProtocol.EQ_BAND_NUMBER.
        for (i in 0 until bandNumber) {
            val addr = 0x0610 + i
            sendDspCmd(addr, 0x80.toByte())
        }
        //BASS_EXT3_MOD
        sendDspCmd(0x0703, 0x80.toByte())
        //1Band
        sendDspCmd(0x0709, 0x80.toByte())
    }

    private fun initBeep() {
        // setBeepEffect ORs 0x04 into its flag, so this writes 0x04 to 0x0803 without delay.
        setBeepEffect(0x04, 0)
        setBeepVolumeGain(mDspManager.mBeepVolumeGain)
        setBeepIFEnable(false)
        // 0x83 or 0x08 = 0x8B, written to 0x0801.
        setBeep((0x83 or 0x08).toByte())
    }

    /*-----CONFIG-----*/
    fun setChannel(actualChannel: DspAudioDefine.ActualChannel?) {
        // D1 sets bit 0x80 of selector 1. Analog channels clear that bit and write the channel
        // number to 0x0103, and any other channel writes nothing.
        if (actualChannel == null) return
        when (actualChannel) {
            DspAudioDefine.ActualChannel.D1 -> switchToDigitalInput1()
            else -> {
                if (actualChannel.isAnalog) {
                    setAnalogInputSelector(actualChannel.channel)
                }
            }
        }
    }

    private fun setAnalogInputSelector(actualChannel: Int) {
        switchToAnalogInput()
        sendDspCmd(0x0103, actualChannel.toByte())
    }

    /**
     * 数据发送接口：地址高字节 + 地址低字节 + 数据
     * 单条字节
     */
    private fun sendDspCmd(addr: Int, data: Byte, delay: Long = 0): Boolean {
        // addr.byte_(1) is the high byte and byte_(0) the low byte, so address 0x0900 with data d
        // goes out as [0x09, 0x00, d]. Any positive delay routes through sendDspCmdDelay.
        return if (delay > 0) {
            mDspCore.sendDspCmdDelay(byteArrayOf(addr.byte_(1), addr.byte_(0), data), delay)
        } else {
            mDspCore.sendDspCmd(byteArrayOf(addr.byte_(1), addr.byte_(0), data))
        }
    }

    /**
     * 多条字节
     */
    private fun sendDspCmd(addr: Int, data: ByteArray?, delay: Long = 0): Boolean {
        if (data == null) return false
        // The frame is the two address bytes followed by the payload, so five bytes for 0x0900
        // become a 7-byte frame. A null payload sends nothing and returns false.
        val total = ByteArray(data.size + 2)
        total[0] = addr.byte_(1)
        total[1] = addr.byte_(0)
        System.arraycopy(data, 0, total, 2, data.size)
        return if (delay > 0) {
            mDspCore.sendDspCmdDelay(total, delay)
        } else {
            mDspCore.sendDspCmd(total)
        }
    }

    /**
     * 复位指定存储器
     */
    fun reset() {
        sendDspCmd(0xFEFE, 0x81.toByte())
    }

    fun setMainVolume(level: Int, force: Boolean) {
        // The mute state is read from mDspManager on each call. The force flag has no effect.
        if (mDspManager.mMuteState) {
            setVolumeLevel(0)
            return
        }

        setVolumeLevel(level)
    }

    /**
     * Unmuting reads mDspManager.mMainVolume live, but setMainVolume still writes level 0 while
     * the manager's mute state is true. The log prints the value copied at construction.
     */
    fun setMute(mute: Boolean) {
        if (DebugConfig.AUDIO_DEBUG) {
            Log.e(
                TAG,
                "setMute: $mute, mVolumeLevel=$mainVolume"
            )
        }
        if (mute) {
            setMainVolume(0, false)
        } else {
            setMainVolume(mDspManager.mMainVolume, true)
        }
    }

    // 0-40音量等级，按音量表映射，并按声场位置分配各声道音量
    private fun setVolumeLevel(_level: Int) {
        // The sound field's centre is 7 on each axis, so x and y are offsets from it and each
        // ratio is the offset divided by 7. The branch picks the channels to attenuate by the
        // offset's direction.
        val soundField = mDspManager.soundField
        val deviation = 7
        val x = soundField.x - deviation
        val y = soundField.y - deviation
        val xRadio = abs(x) / deviation.toFloat()
        val yRadio = abs(y) / deviation.toFloat()
        val flag_x_negative = if (x < 0) 1 else 0
        val flag_x_positive = if (x > 0) 1 else 0
        val flag_y_negative = if (y < 0) 1 else 0
        val flag_y_positive = if (y > 0) 1 else 0
        //限定音量级别
        var level = _level
        if (level < 0) level = 0
        if (level > 40) level = 40
        // Level 0 gives 255, which getDigitalAttByDb turns into byte 0x00 on every channel.
        val masterDb = mVolumeTable[level]
        var fl = 0f
        var bl = 0f
        var fr = 0f
        var br = 0f
        //确认左右(x)
        if (x == 0 && y == 0) {
            // A centred field writes the same attenuation byte to all five registers from 0x0900.
            setVolumeDb(masterDb)
            return
        } else {
            if (flag_x_positive == 1) {
                if (flag_y_positive == 1) {//左后
                    fl = 1 - (xRadio + yRadio)
                    bl = 1 - (xRadio)
                    fr = 1 - (yRadio)
                    br = 1f
                } else if (flag_y_negative == 1) {//左前
                    fl = 1 - xRadio
                    bl = 1 - (xRadio + yRadio)
                    fr = 1f
                    br = 1 - (yRadio)
                } else {//左前后
                    bl = 1 - xRadio
                    fl = bl
                    br = 1f
                    fr = 1f
                }
            } else if (flag_x_negative == 1) {
                if (flag_y_positive == 1) {//右后
                    fl = 1 - (yRadio)
                    bl = 1f

                    fr = 1 - (xRadio + yRadio)
                    br = 1 - (xRadio)
                } else if (flag_y_negative == 1) {//右前
                    fl = 1f
                    bl = 1 - yRadio
                    fr = 1 - xRadio
                    br = (1 - (xRadio + yRadio))
                } else {//右前后
                    fl = 1f
                    bl = 1f
                    fr = 1 - xRadio
                    br = fr
                }
            } else {
                if (flag_y_positive == 1) {//后
                    fl = 1 - yRadio
                    bl = 1f
                    fr = fl
                    br = 1f
                } else {//前
                    fl = 1f
                    bl = 1 - yRadio
                    fr = 1f
                    br = bl
                }
            }
        }

        if (fl < 0) fl = 0.0f
        if (fr < 0) fr = 0.0f
        if (bl < 0) bl = 0.0f
        if (br < 0) br = 0.0f
        //计算各声道音量等级值
        val flRatio = 1f
        val frRatio = 1f
        val blRatio = 1f
        val brRatio = 1f
        // Each channel level is truncated toward zero. For level 20 and field (10,7): x=3,
        // xRadio≈0.4286, and fl=bl=0.5714 gives 11 → -31 dB → 0x7E, while fr=br=1 gives 20 → -22
        // dB → 0x6C. The fifth value is masterDb.
        val dbLevelFl = (level * fl * flRatio).toInt()
        val dbLevelFr = (level * fr * frRatio).toInt()
        val dbLevelBl = (level * bl * blRatio).toInt()
        val dbLevelBr = (level * br * brRatio).toInt()
        setDVolAttBulk(
            mVolumeTable[dbLevelFl],
            mVolumeTable[dbLevelFr],
            mVolumeTable[dbLevelBl],
            mVolumeTable[dbLevelBr],
            masterDb
        )
    }

    /**
     * Writes five consecutive attenuation bytes from 0x0900 in the order FL, FR, BL, BR, then the
     * master value.
     */
    private fun setDVolAttBulk(fl: Int, fr: Int, bl: Int, br: Int, sl: Int) {
        sendDspCmd(
            0x0900,
            byteArrayOf(
                getDigitalAttByDb(fl),
                getDigitalAttByDb(fr),
                getDigitalAttByDb(bl),
                getDigitalAttByDb(br),
                getDigitalAttByDb(sl)
            )
        )
    }

    private fun setVolumeDb(db: Int) {
        val attValue = getDigitalAttByDb(db)
        sendDspCmd(
            0x0900,
            byteArrayOf(attValue, attValue, attValue, attValue, attValue)
        )
    }

    private fun setDVolAtt(addr: Int, db: Int) {
        val attValue = getDigitalAttByDb(db)
        sendDspCmd(addr, attValue)
    }

    /**
     * Uses 0.5 dB steps from 0x40: 0 dB gives 0x40 and -64 dB gives 0xC0. Any positive input,
     * including the 255 mute marker, gives 0.
     */
    private fun getDigitalAttByDb(db: Int): Byte {
        return if (db > 0) 0 else (0x40 - db * 2).toByte()
    }

    /**
     * The level is clamped to 0..40 and mapped through the table. The analog mix registers are
     * written only when armInAnalogChannel is true, while the SR attenuation at 0x0905 is written
     * on every call.
     */
    fun setGpsVolume(_level: Int) {
        var level = _level
        if (level < 0) level = 0
        if (level > 40) level = 40
        val db = mVolumeTable[level].toInt()
        if (CarDspManager.armInAnalogChannel()) {
            setAVolAMixDb(db)
        }
        setDVolAttSR(db)
    }

    private fun setDVolAttSR(db: Int) {
        val attSrAddr = 0x0905
        setDVolAtt(attSrAddr, db)
    }

    /**
     * 数字输入选择
     */
    fun setDigitalInputSelector(inputSelector: Int) {
        sendDspCmd(0x0202, inputSelector.toByte())
    }

    fun setDigitalIOSelector(flag: Int) {
        setDigitalInputSelector(flag)
    }

    /**
     * 数字输入格式
     */
    private fun setDigitalInputFormat(format: Byte) {
        //Digital Input1
        sendDspCmd(0x0011, 0x0.toByte())
        // Each input format register is first written 0, then the requested format.
        sendDspCmd(0x0011, format)

        //Digital Input2
        sendDspCmd(0x0012, 0x0.toByte())
        sendDspCmd(0x0012, format)
    }

    fun setDigitalInputConfig(config: Int) {
        // Byte index 1 of config is taken as the input format and byte index 0 as the IO selector.
        val format = NumberUtils.getByteValue(config, 1)
        val io = NumberUtils.getByteValue(config, 0)
        setDigitalInputFormat(format.toByte())
        setDigitalIOSelector(io)
    }

    /**
     * Digital IO引脚方向
     */
    private fun initDigitalIODirection() {
        // Runs after initBeep in initDsp: on a fresh mirror of 0, setBeepIFEnable(false) leaves 0
        // and writes nothing, and this call then writes 0x03|0x04|0x08 = 0x0F.
        setDigitalIoDirection(
                (0x03 or
                        0x04 or
                        0x08 or
                        mFlagDigitalIoDirection.toInt()).toByte()
        )
    }

    /**
     * Returns true only when a write was attempted. false means the value matched the mirror and
     * nothing was sent.
     */
    private fun setDigitalIoDirection(value: Byte): Boolean {
        if (mFlagDigitalIoDirection != value) {
            mFlagDigitalIoDirection = value
            return sendDspCmd(0x0010, value)
        }
        return false
    }

    /*---CHANNEL---*/
    /**
     * 以下接口控制BU32107EKV的选择器
     */

    private fun switchToAnalogInput() {
        // Clears bit 0x80 in the selector 1 mirror before writing it to 0x0203;
        // switchToDigitalInput1 sets the same bit.
        var usedByte = mFlagDspSelector1
        usedByte = usedByte.clearBits(0x80.toByte())
        usedByte = usedByte.setBits(0.toByte())
        mFlagDspSelector1 = usedByte
        setDspSelector1(usedByte)
    }

    private fun switchToDigitalInput1() {
        mFlagDspSelector1 = (mFlagDspSelector1.toInt() or 0x80).toByte()
        setDspSelector1(mFlagDspSelector1)
    }

    /**
     * setDigitalMixMode updates mDigitalMixSelector before the 0x30 edit reads it, so both bit
     * changes end up in the final value. With mix on, selector 4 is replaced by 0x30 outright
     * rather than ORed.
     */
    fun setAnalogDigitalMixMode(mix: Boolean) {
        // Analog -> Digital
        setSrVolumeInputSelector(mix)
        setSubSelector(if (mix) 0x20.toByte() else 0x00.toByte())
        setDigitalMixMode(mix)
        setDigitalMixSelector(
            if (mix) mDigitalMixSelector.setBits(0x30)
            else mDigitalMixSelector.clearBits(0x30),
            0
        )
    }

    /**
     *  1.0 DAC1(Speaker)
     *      1.1 Speaker OFF
     *      1.2 Analog Direct
     *  2.0 DAC2(...)
     *      2.1 OFF
     *      2.2 ALL DIGITAL
     *      2.3 F, S DIGITAL
     *  3. DIGITAL SURROUND
     *  4.0 SR CHANNEL
     *      4.1 BUS0
     *      4.2 ANALOG DIRECT
     *      4.3 DIGITAL source
     */
    private fun setDspSelector1(type: Byte) {
        sendDspCmd(0x0203, type)
    }

    private fun setDspSelector3(value: Byte) {
        // Selector 3 is not mirrored: bits 0x05 are always ORed in, so rear surround writes 0x25
        // when on and 0x05 when off.
        val flag = value.toInt() or 0x05
        sendDspCmd(0x0205, flag.toByte())
    }

    private fun setRearSurroundOn(on: Boolean) {
        setDspSelector3(if (on) 0x20.toByte() else 0x00.toByte())
    }

    private fun setSrVolumeInputSelector(mix: Boolean) {
        if (mix) {
            mFlagDspSelector4 = 0x30.toByte()
            setDspSelector4(mFlagDspSelector4)
        } else {
            mFlagDspSelector4 = mFlagDspSelector4.clearBits(0x30.toByte())
            setDspSelector4(mFlagDspSelector4)
        }
    }

    private fun setDspSelector4(value: Byte) {
        sendDspCmd(0x0206, value)
    }

    fun setSubSelector(value: Byte) {
        sendDspCmd(0x0102, value)
    }

    private fun setDigitalMixVolumeDb(db: Int) {
        val dbData = getVolumeValueByDb(db)
        sendDspCmd(0x010A, dbData)
    }

    /**
     * The mirror updates at once, even when the write itself is delayed, so a later call compares
     * against the pending value.
     */
    fun setDigitalMixSelector(flag: Int, delay: Long) {
        if (mDigitalMixSelector != flag) {
            mDigitalMixSelector = flag
            sendDspCmd(0x0109, flag.toByte(), delay)
        }
    }

    fun setDigitalMixMode(enable: Boolean) {
        setDigitalMixSelector(
            if (enable) mDigitalMixSelector.setBits(0x40)
            else mDigitalMixSelector.clearBits(0x40),
            0
        )
    }

    /**
     * 模拟混音选择
     */
    fun setAnalogMixMode(mix: Boolean) {
        setAnalogMixSelector(
                if (mix) mAnalogMixSelector.setBits(0x30)
                else mAnalogMixSelector.clearBits(0x30)
        )
    }

    private fun setAnalogMixSelector(flag: Int) {
        if (mAnalogMixSelector != flag) {
            mAnalogMixSelector = flag
            sendDspCmd(0x0106, flag.toByte())
        }
    }

    /**
     * 模拟混音音量，下限-63dB
     */
    private fun setAVolAMixDb(_db: Int) {
        // The input is clamped to -63, and to 6 unless it is the 255 marker; real values then get
        // +8. For example -30 becomes -22, and getAVolByDb gives 0x80 or 0x36 = 0xB6 for both
        // 0x0107 and 0x0108. The marker skips both steps and maps to 0x80.
        var db = _db
        if (db < -63) db = -63
        if (db != mVolumeTable[0] && db > 6) {
            db = 6
        }
        if (db != mVolumeTable[0]) {
            db += 5
            db += 3
        }
        val mixValue = getAVolByDb(db)
        sendDspCmd(0x0107, mixValue)
        sendDspCmd(0x0108, mixValue)
    }

    private fun getAVolByDb(db: Int): Byte {
        // Uses 1 dB steps below 0x20 with bit 0x80 set. Anything above 6 dB maps to 0x80.
        return if (db <= 6) (0x80 or (0x20 - db)).toByte()
        else 0x80.toByte()
    }

    private fun getVolumeValueByDb(db: Int): Byte {
        // Same encoding as getAVolByDb but with a 0 dB ceiling; 0 dB gives 0xA0.
        return if (db <= 0) (0x80 or (0x20 - db)).toByte()
        else 0x80.toByte()
    }

    /**
     * 模拟输入增益 0~24dB
     */
    fun setAnalogInputGain(_db: Int) {
        // The clamped dB value is written unchanged to 0x0101.
        var db = _db
        if (db < 0) db = 0
        if (db > 24) db = 24
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "setAnalogInputGain db=$db")
        sendDspCmd(0x0101, db.toByte())
    }

    fun setDVolBoostOffset(halfDb: Int) {
        // Loudness adds 6 half-dB steps. With loudness on and halfDb 4 the total is 10, so each of
        // the five registers from 0x0906 gets 0x80-10 = 0x76.
        setDVolBoostByHalfDb(mDVolBoostLoudDb * 2 + halfDb)
    }

    fun setDVolBoostSROffset(db: Int) {
        // The argument is added in half-dB units, exactly as in setDVolBoostOffset.
        setDVolBoostSRHalfDb(mDVolBoostLoudDb * 2 + db)
    }

    /**
     * 0.5dB步进
     */
    private fun setDVolBoostSRHalfDb(halfDb: Int) {
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG,"setDVolBoostSR halfDb=$halfDb")
        // The clamp to 0..72 keeps the byte between 0x80 and 0x38.
        sendDspCmd(0x090B, (0x80 - halfDb.coerceIn(0,72)).toByte())
    }

    private fun setDVolBoostByHalfDb(halfDb: Int) {
        val b = (0x80 - halfDb.coerceIn(0, 72)).toByte()
        sendDspCmd(
            0x0906,
            byteArrayOf(b, b, b, b, b)
        )
    }

    /**
     * IF信号输入使能
     */
    private fun setBeepIFEnable(enable: Boolean): Boolean {
        // Goes through the mirror's change check, so a call that leaves bit 0x20 unchanged sends
        // nothing and returns false.
        return setDigitalIoDirection(
                if (enable) mFlagDigitalIoDirection.setBits(0x20.toByte())
                else mFlagDigitalIoDirection.clearBits(0x20.toByte())
        )
    }

    /**
     * 蜂鸣音量 [-20,5]
     */
    fun setBeepVolumeGain(_gain: Int) {
        // The gain is clamped to -20..5 and shifted by -37 dB. Gain 0 gives -37 dB, and
        // setBeepVolumeDb writes 0x40+74 = 0x8A to 0x0800.
        val gain = _gain.coerceIn(-20, 5)
        val gainDefDb = gain - 37
        setBeepVolumeDb(gainDefDb)
    }

    private fun setBeepVolumeDb(_db: Int) {
        sendDspCmd(0x0800, (0x40 - _db * 2).toByte())
    }

    fun setBeep(flag: Byte) {
        sendDspCmd(0x0801, flag)
    }

    fun setBeepTrigger(trigger: Boolean, delay: Long) {
        // With the 0x04 bit always ORed in, a trigger writes 0x05 and a release writes 0x04,
        // optionally delayed.
        setBeepEffect(if (trigger) 0x1 else 0x0, delay)
    }

    private fun setBeepEffect(flag: Byte, delay: Long) {
        sendDspCmd(0x0803, (flag.toInt() or 0x04).toByte(), delay)
    }

    /**
     * 导航蜂鸣音
     */
    fun beepOnConfig() {
        // Sets mix bits 0x30 at once; beepOffConfig clears them, possibly after a delay.
        setDigitalMixSelector(mDigitalMixSelector.setBits(0x30), 0)
    }

    fun beepOffConfig(delay: Long) {
        setDigitalMixSelector(mDigitalMixSelector.clearBits(0x30), delay)
    }

    /**
     * Sub配置
     */
    private fun setSubLpf(freqIndex: Int) {
        sendDspCmd(0x0707, freqIndex.toByte())
    }

    //TEST
    fun setVolumeDbTest(db: Int) {
        // Writes the raw db value as a byte with no attenuation encoding.
        for (key in DspProtocol.ADDR_DIGITAL_VOLUME_ATTS) {
            sendDspCmd(key, db.toByte())
        }
    }

    fun setDigitalMixVolumeTest(value: Int) {
        sendDspCmd(0x010A, value.toByte())
    }
    //TEST END

    /*---MUSICIAN 音控---*/

    fun setEqBandItem(data: Bundle?) {
        // A null Bundle throws NullPointerException here.
        setEqBandItem(
            DspAudioDefine.Equalizer.getEqSplitTypeByBundle(data!!),
            DspAudioDefine.Equalizer.getBandIndexByBundle(data),
            DspAudioDefine.Equalizer.getGainByBundle(data),
            DspAudioDefine.Equalizer.getQByBundle(data)
        )
    }

    fun setEqBandItem(eqSplitType: Int, index: Int, gain: Int, q: Float) {
        // The split type maps 1 to 0x00, 2 to 0x10 and anything else to 0x20, ORed with the band
        // index. Type 2 band 3 selects 0x13 at 0x1000, then the biquad bytes for 48000 Hz go to
        // 0x1001.
        val splitType = when (eqSplitType) {
            1 -> 0x00
            2 -> 0x10
            else -> 0x20
        }
        sendDspCmd(0x1000, (splitType or index).toByte())
        val biquadCoef = EffectManager.calcEqBandCoef(48000, DspProtocol.BAND_FREQS[index], gain.toFloat(), q)
        if (DebugConfig.AUDIO_DEBUG) {
            Log.d(TAG, "setEqBandItem: coef=$biquadCoef")
            Log.d(TAG, "setEqBandItem: " + NumberUtils.byteArrayToHexString(biquadCoef.toBytes(), ","))
        }
        sendDspCmd(0x1001, biquadCoef.toBytes())
    }

    fun setLoudness(on: Boolean) {
        // The bit works inversely: bit 0x08 set means loudness is off. The new boost compensation
        // is not written here and takes effect on the next setDVolBoost*Offset call.
        mFlagBypass = if (on) {
            mFlagBypass.clearBits(0x08.toByte())
        }else {
            mFlagBypass.setBits(0x08.toByte())
        }
        sendDspCmd(0x0002, mFlagBypass)
        // 开loudness，大音量阈值加3db
        mDVolBoostLoudDb = if (on) 3 else 0
    }

    /**
     * Turning on writes the four positions and the boost before enabling rear surround. Turning
     * off disables rear surround first, then zeroes the positions and the boost.
     */
    fun onSurroundSoundStateChanged(surroundSound: DspAudioDefine.SurroundSound) {
        if (surroundSound.surroundOn) {
            setSurroundSound(3, surroundSound.getSurroundSoundByPosition(3))
            setSurroundSound(4, surroundSound.getSurroundSoundByPosition(4))
            setSurroundSound(5, surroundSound.getSurroundSoundByPosition(5))
            setSurroundSound(6, surroundSound.getSurroundSoundByPosition(6))
            setRearSurroundBoost(surroundSound.rearSurroundBoost)
            setRearSurroundOn(true)
        } else {
            setRearSurroundOn(false)
            setSurroundSound(3, 0)
            setSurroundSound(4, 0)
            setSurroundSound(5, 0)
            setSurroundSound(6, 0)
            setRearSurroundBoost(0)
        }
    }

    /**
     * Positions other than 3..6 leave both addresses at -1 and nothing is written. Positions 5 and
     * 6 send the same data to two registers.
     */
    fun setSurroundSound(position: Int, uiValue: Int) {
        var rate1Addr = -1
        var rate2Addr = -1
        when (position) {
            3 -> {
                rate1Addr = 0x0400
                rate2Addr = -1
            }
            4 -> {
                rate1Addr = 0x0402
                rate2Addr = -1
            }
            5 ->{
                rate1Addr = 0x0404
                rate2Addr = 0x040A
            }
            6 ->{
                rate1Addr = 0x0406
                rate2Addr = 0x040C
            }
        }
        // The UI percentage scales to 0..1022; for example 50 becomes 511.44, truncated to 511,
        // then split into bytes.
        val data = DspUtil.splitShortToByteArray(
            ((uiValue * 1.0f) / 100 * 1022.88f).toInt()
        )
        if (DebugConfig.AUDIO_DEBUG) {
            Log.d(TAG, "setSurroundSound: position=$position, uiValue=$uiValue")
            Log.d(TAG, "setSurroundSound: " + NumberUtils.byteArrayToHexString(data, ","))
        }
        if (rate1Addr > 0) sendDspCmd(rate1Addr, data)
        if (rate2Addr > 0) sendDspCmd(rate2Addr, data)
    }

    /**
     * Selects block 0x07 at 0x1100, then writes the coefficient bytes to 0x1101.
     */
    fun setRearSurroundBoost(gain: Int) {
        sendDspCmd(0x1100, 0x07.toByte())
        sendDspCmd(0x1101, EffectManager.calcRearSurroundBoost(gain).toBytes())
    }

    fun setBassBoost(position: Int, bassRange: Int, gain: Int, mute: Boolean) {
        val addr = when(position) {
            1 -> 0x0705
            2 -> 0x0706
            else -> -1
        }
        // An index outside P2BASS_FC_LIST contributes 0, and the gain is ORed in as given.
        val index = DspProtocol.getBassBoostIndexByFreq(bassRange)

        // bit7 0环绕，bit7 1重低音，bit6时间常数，bit3-0重低音频率点
        val flag = (0x80 or DspProtocol.P2BASS_FC_LIST.getOrElse(index) { 0 }.toInt() or gain).toByte()
        if (DebugConfig.AUDIO_DEBUG) Log.e(TAG,"setBassBoost: bassRange${bassRange}, index=$index, gain=$gain")
        if (addr > 0) sendDspCmd(addr, flag)
    }

    /**
     * Position 1 selects 0x01 and position 2 selects 0x03. Any other position skips the select
     * write but still sends the coefficients to 0x1101.
     */
    fun setBassFilter(position: Int, bassRange: Int) {
        when(position) {
            1 -> {
                sendDspCmd(0x1100, 0x01.toByte())
            }
            2 -> {
                sendDspCmd(0x1100, 0x03.toByte())
            }
        }
        sendDspCmd(0x1101, EffectManager.calcBassFilterCoef(48000, bassRange, 0f, 2f).toBytes())
    }

    fun setEqBandList(eqSplitType: Int, bands: List<DspAudioDefine.Band>?) {
        if (bands == null) return
        for (band in bands) {
            setEqBandItem(eqSplitType, band.bandIndex, band.gain, band.q)
        }
    }

    fun shutdownMute(mute: Boolean) {
        val b = if (mute) 0x00.toByte() else 0xA0.toByte()
        // Writes six bytes from 0x0A00: 0x00 when muting and 0xA0 otherwise.
        sendDspCmd(0x0A00, byteArrayOf(b, b, b, b, b, b))
    }

    fun setOnDspStatusChangedListener(l: OnDspStatusChangedListener?) {
        mOnDspStatusChangedListener = l
    }

    /**
     * Acts only on a real change and returns true then. Entering InitCompleted schedules the first
     * poll, and any other state cancels a pending one.
     */
    private fun setDspStatus(status: DspState): Boolean {
        Log.d(TAG, "setDspStatus: status=$status")
        if (mDspStatus != status) {
            mDspStatus = status
            if (status == DspState.InitCompleted) {
                checkNext()
            } else {
                removeCheck()
            }
            mOnDspStatusChangedListener?.onDspStatusChanged(status)
            return true
        }
        return false
    }

    /**
     * A one-byte buffer reused by every poll, which runs on DspCore's write thread.
     */
    private val mCheckBuff = byteArrayOf(0)
    /**
     * A wrong thread is only logged. While the state stays InitCompleted, the runnable reschedules
     * itself every 4 seconds.
     */
    private val mCheckRunnable = Runnable {
        if (Thread.currentThread() != mDspCore.mWriteThread) {
            Log.e(TAG, "mCheckRunnable: MUST run in write thread!! current=" + Thread.currentThread() + "}")
        }
        if (mDspStatus == DspState.InitCompleted) {
            checkDspResetRegister()
            checkNext()
        }
    }

    private fun checkDspResetRegister() {
        val resetAddr = 0x0001
        val res = mDspCore.readDspData(resetAddr, mCheckBuff)
        if (res > 0) {
            // A read of 0xD4 or 0x14 posts close and then initDsp one second later. The poll that
            // checkNext schedules right after this is cancelled when close sets NotInit.
            if (mCheckBuff[0] == 0xd4.toByte() || mCheckBuff[0] == 0x14.toByte()) {
                Log.e(TAG, "checkDspResetRegister " +
                        "0x01=[" + mCheckBuff[0].toHexString() + "]" +
                        ", may be error, reset it!")
                mWorkHandler.post {
                    close()
                    mWorkHandler.postDelayed({ initDsp() }, 1000)
                }
            }
        }
    }

    private fun checkNext() {
        // 4000 ms on DspCore's write handler, matching the thread that mCheckRunnable expects.
        mDspCore.mWriteHandler.postDelayed(mCheckRunnable, 1000 * 4)
    }

    private fun removeCheck() {
        mDspCore.mWriteHandler.removeCallbacks(mCheckRunnable)
    }

    /**
     * NotInit covers the time before initDsp and any failed open or write. InitCompleted is set
     * only after a successful open with no write failure.
     */
    enum class DspState {
        NotInit,
        InitCompleted
    }

    /**
     * Receives each real status change from setDspStatus.
     */
    interface OnDspStatusChangedListener {
        fun onDspStatusChanged(status: DspState)
    }

    companion object {

        private const val TAG = "Car-DspHelper"

        private const val BULK_WRITE = true

        private const val BASS_BOOST_FADE_DURATION_TIME = 150

        private const val DEF_BEEP_VOLUME = -37

        /**
         * Delay in milliseconds before initDsp retries after a failed I2C open.
         */
        private const val OPEN_I2C_FAILED_DELAYED = 5000

        private const val VOLUME_MAX = 41
    }

}
