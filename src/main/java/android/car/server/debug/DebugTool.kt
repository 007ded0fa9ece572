/*
 * Shows a floating overlay window that logs the MCU command bytes McuCore reports as sent or
 * received, with keyword, direction and type filters, pause, clear, resize and save to file.
 * show() builds the views once on the main thread and registers mMcuCmdListener with McuCore. Each
 * command passes through onSendMcuCmd or onRecvMcuCmd, which filter by direction and type, and
 * then through appendLog, which applies the keyword filter and appends on the main thread. hide()
 * unregisters the listener and clears the text. View changes go through runOnUiThread, while
 * saving writes the file on a background handler and posts the result message back.
 */
package android.car.server.debug

import android.car.server.CarServiceMain
import android.car.server.R
import android.car.server.mcu.McuCore
import android.car.server.thread.ThreadFactory
import android.car.ui.FloatView
import android.car.utils.FileUtils
import android.car.utils.NumberUtils
import android.car.utils.WidgetUtils
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.ViewAnimator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Debug Tool
 */
class DebugTool(private val mContext: Context) {

    /**
     * Filter the type of CMD(Byte data) output to the log
     */
    enum class FilterType {
        /**
         * CAN keeps only commands whose byte 3 is 96 and byte 4 is the direction code, and prints
         * the bytes from index 5 up to the last two. MCU prints the whole command.
         */
        CAN, MCU
    }

    // Shows rx+tx, rx, tx
    enum class FilterRxtx {
        /**
         * RX_TX passes both directions, RX drops sent commands and TX drops received ones.
         */
        RX_TX, RX, TX
    }

    /**
     * Replaced on every edit of the filter field with one keyword per line. Null until the first
     * edit, which means no keyword filter. An empty field splits to [""], and every text contains
     * "", so it also lets everything through.
     */
    private var mFilterList: List<String>? = null

    /**
     * Bound to the main looper; used by runOnUiThread and to time the hiding of the saved-path
     * message.
     */
    private val mUiHandler = Handler(Looper.getMainLooper())
    private var mFloatView: FloatView? = null
    private var mEdtFilterText: EditText? = null

    private var mRootViewMain: ViewAnimator? = null

    private var mBtnFilterType: Button? = null
    private var mBtnFilterRxtx: Button? = null
    internal var mMenuFilterType: PopupMenu? = null
    internal var mMenuFilterRxtx: PopupMenu? = null
    /**
     * Keyed by menu item id and filled from both popup menus. The refresh methods look items up
     * here to check them and copy their titles onto the buttons.
     */
    private val mMenuItemMap = HashMap<Int, MenuItem>() // 菜单项对象
    /**
     * While true, appendLog drops incoming messages; they are not buffered for later.
     */
    internal var mPauseLog: Boolean = false

    private var mBtnPauseLog: Button? = null
    private var mLogView: TextView? = null
    private var mTvShortMsg: TextView? = null

    // 保存的暂停按钮的初始颜色
    private var mBtnPauseDefColor = -1

    private var mFilterType = FilterType.CAN
    private var mFilterRxtx = FilterRxtx.RX_TX

    // Mini/full screen switch
    private fun getFullModeLayoutParams(): WindowManager.LayoutParams? {
        // Mutates and returns the FloatView's current params object rather than a new one, and
        // yields null if the view or its params are null.
        val layout = mFloatView?.layoutParams
        if (layout != null) {
            layout.title = "CarDebugTool"
            // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; older releases use
            // TYPE_SYSTEM_ALERT.
            layout.type = if (SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            layout.width = WindowManager.LayoutParams.MATCH_PARENT
            layout.height = WindowManager.LayoutParams.MATCH_PARENT
            // Clearing the flags drops the NOT_FOCUSABLE and NOT_TOUCH_MODAL flags that mini mode
            // sets, so the full window takes focus and the filter field can receive keyboard
            // input.
            layout.flags = 0
            layout.format = PixelFormat.RGBA_8888
        }
        return layout
    }

    private fun getMinModeLayoutParams(): WindowManager.LayoutParams? {
        val layout = mFloatView?.layoutParams
        if (layout != null) {
            layout.title = "CarDebugTool"
            layout.type = if (SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            // A fixed 60 by 60 pixel square.
            layout.width = 60
            layout.height = 60
            // In mini mode the window never takes focus, and touches outside it reach the windows
            // behind.
            layout.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            layout.gravity = Gravity.RIGHT or Gravity.BOTTOM
            // Margins are fractions of the screen: 5% in from the right and 10% up from the
            // bottom, per the gravity above.
            layout.horizontalMargin = 0.05f
            layout.verticalMargin = 0.1f
            layout.format = PixelFormat.RGBA_8888
        }
        return layout
    }

    // Initialize the suspension window
    private fun initFloatView() {
        // Called only from show(), when no FloatView exists yet.
        mFloatView = FloatView(mContext)
        mFloatView?.layoutParams = getFullModeLayoutParams()

        val inflater = LayoutInflater.from(mContext)
        // Child 0 of this ViewAnimator is the full log UI and child 1 the mini view, as
        // switchToMax and switchToMini select.
        mRootViewMain = inflater.inflate(R.layout.debug_tool_main, null) as ViewAnimator

        mFloatView?.setView(mRootViewMain)
        mLogView = mRootViewMain?.findViewById(R.id.debug_tv_log)
        mLogView?.movementMethod = ScrollingMovementMethod.getInstance()

        mTvShortMsg = mRootViewMain?.findViewById(R.id.debug_tv_short_message)
        mEdtFilterText = mRootViewMain?.findViewById(R.id.debug_edt_filter_text)

        mEdtFilterText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // For example, "ab\ncd" gives the keywords ["ab", "cd"].
                mFilterList = s.toString().split("\n")
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        mBtnFilterType = mRootViewMain?.findViewById(R.id.debug_btn_filter_type)
        val menuType = PopupMenu(mContext, mBtnFilterType)
        menuType.inflate(R.menu.menu_debug_type)
        menuType.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_can -> {
                    setFilterType(FilterType.CAN)
                }
                R.id.menu_mcu -> {
                    setFilterType(FilterType.MCU)
                }
            }
            // Returning true marks the click as handled.
            true
        }

        // Registers the items so refreshFilterType can find them; ids missing from the menu are
        // skipped.
        initMenuItemMap(menuType.menu,
            intArrayOf(R.id.menu_can, R.id.menu_mcu))

        mMenuFilterType = menuType

        mBtnFilterRxtx = mRootViewMain?.findViewById(R.id.debug_btn_filter_rxtx)
        val menuRxtx = PopupMenu(mContext, mBtnFilterRxtx)
        menuRxtx.inflate(R.menu.menu_debug_rxtx)
        menuRxtx.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_rx -> {
                    setFilterRxtx(FilterRxtx.RX)
                }
                R.id.menu_rx_tx -> {
                    setFilterRxtx(FilterRxtx.RX_TX)
                }
                R.id.menu_tx -> {
                    setFilterRxtx(FilterRxtx.TX)
                }
            }
            true
        }

        initMenuItemMap(menuRxtx.menu,
            intArrayOf(R.id.menu_rx_tx, R.id.menu_rx, R.id.menu_tx))
        mMenuFilterRxtx = menuRxtx

        mBtnPauseLog = mRootViewMain?.findViewById(R.id.debug_btn_pause)
        // Kept so the pause button can return to its original color when unpaused. It is -1 if the
        // button is absent.
        mBtnPauseDefColor = mBtnPauseLog?.currentTextColor ?: -1

        // Labels the buttons and checks the menu items from the current state before the window is
        // first shown.
        refreshFilterType()
        refreshFilterRxtx()
        refreshPauseState()

        WidgetUtils.setButtonsClickListener(mRootViewMain, mOnClickListener, mOnLongClickListener)
    }

    /**
     * 菜单初始化工具方法
     */
    private fun initMenuItemMap(menu: Menu?, idList: IntArray?) {
        // Does nothing on a null menu or id list.
        if (menu == null || idList == null) {
            return
        }
        for (id in idList) {
            val menuItem = menu.findItem(id) ?: continue
            mMenuItemMap[id] = menuItem
        }
    }

    /**
     * A null type is ignored and leaves the current filter unchanged.
     */
    private fun setFilterType(type: FilterType?) {
        if (type == null) {
            return
        }
        mFilterType = type
        refreshFilterType()
    }

    private fun refreshFilterType() {
        val id = when (mFilterType) {
            FilterType.CAN -> R.id.menu_can
            FilterType.MCU -> R.id.menu_mcu
        }
        // Returns quietly when the item is not in the map, for example before initFloatView has
        // filled it.
        val menuItem = mMenuItemMap[id] ?: return

        menuItem.isChecked = true
        mBtnFilterType!!.text = menuItem.title
    }

    private fun setFilterRxtx(rxtx: FilterRxtx?) {
        if (rxtx == null) {
            return
        }
        mFilterRxtx = rxtx
        refreshFilterRxtx()
    }

    private fun refreshFilterRxtx() {
        val id = when (mFilterRxtx) {
            FilterRxtx.RX_TX -> R.id.menu_rx_tx
            FilterRxtx.RX -> R.id.menu_rx
            FilterRxtx.TX -> R.id.menu_tx
        }
        val menuItem = mMenuItemMap[id] ?: return

        menuItem.isChecked = true
        mBtnFilterRxtx!!.text = menuItem.title
    }

    internal fun runOnUiThread(action: Runnable) {
        // On the main thread the action runs at once, before this returns. From any other thread
        // it is queued and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            action.run()
        } else {
            mUiHandler.post(action)
        }
    }

    /**
     * Show floating log window
     */
    fun show() {
        // The view is built on the first show only. Every show calls startLog again.
        runOnUiThread {
            if (mFloatView == null) {
                initFloatView()
            }
            mFloatView?.let {
                it.setShow(true)
                startLog()
            }
        }
    }

    /**
     * Hide floating log window
     */
    fun hide() {
        // Does nothing if the window was never built. The FloatView is kept for the next show, and
        // the log is cleared so that show starts empty.
        runOnUiThread {
            mFloatView?.let {
                it.setShow(false)
                stopLog()
                clearLog()
            }
        }
    }

    /**
     * Set whether to pause the log window
     */
    internal fun setPauseLog(pause: Boolean) {
        // Refreshes the button color only when the state actually changes.
        if (mPauseLog != pause) {
            mPauseLog = pause
            refreshPauseState()
        }
    }

    private fun refreshPauseState() {
        // Red while paused, otherwise the saved default color.
        runOnUiThread { mBtnPauseLog?.setTextColor(if (mPauseLog) Color.RED else mBtnPauseDefColor) }
    }

    /**
     * clear the log
     */
    internal fun clearLog() {
        runOnUiThread { mLogView?.text = "" }
    }

    internal fun switchToMax() {
        runOnUiThread {
            mFloatView?.let {
                it.layoutParams = getFullModeLayoutParams()
                it.updateLayout()

                // Switching back to child 0 restores the full log UI over the full-screen params.
                mRootViewMain?.displayedChild = 0
            }
        }
    }

    internal fun switchToMini() {
        runOnUiThread {
            mFloatView?.let {
                it.layoutParams = getMinModeLayoutParams()
                it.updateLayout()

                mRootViewMain?.displayedChild = 1
            }
        }
    }

    /**
     * Save the log to a file
     */
    internal fun saveLog() {
        // Returns if the views were never built. The file write runs on the background handler
        // from ThreadFactory.
        val logView = mLogView ?: return
        ThreadFactory.getBackground().getHandler().post { saveLogToFile(logView.text.toString()) }
    }

    internal fun saveLogToFile(text: String?) {
        if (text == null) {
            return
        }

        try {
            // The pattern gives second resolution, so two saves in the same second produce the
            // same file name.
            val timestamp: String = sDataFormat.format(Date())
            val outFile = File(Environment.getExternalStorageDirectory(), "LOG_$timestamp.txt")
            FileUtils.stringToFile(outFile.absolutePath, text)

            // Show the saved path for a few seconds
            runOnUiThread {
                mTvShortMsg?.let {
                    it.text = "Saved To:" + outFile.absolutePath
                    it.visibility = View.VISIBLE
                    // The message is hidden again 3000 ms after it is shown.
                    mUiHandler.postDelayed({ it.visibility = View.GONE }, 3000)
                }
            }
        } catch (e: Exception) {
            // Any failure is only printed, and no message appears in the window.
            e.printStackTrace()
        }
    }


    // Start listening MCU commands
    private fun startLog() {
        // startLog hands mMcuCmdListener to McuCore, and stopLog later passes null to detach it.
        CarServiceMain.getMcuCore().setDebugListener(mMcuCmdListener)
    }

    private fun stopLog() {
        CarServiceMain.getMcuCore().setDebugListener(null)
    }

    // Adds a new log message
    private fun appendLog(text: String) {
        // The pause check happens on the calling thread, before anything is posted.
        if (mPauseLog) {
            return
        }

        runOnUiThread {
            val logView = mLogView ?: return@runOnUiThread
            var append = true

            // If there is a specified filter keyword, match it first
            val filterList = mFilterList
            // Keeps the text if any keyword occurs in it. With ["ab", "cd"], "RX: 01 cd" fails
            // "ab", then matches "cd" and is appended. If nothing matches, append stays false from
            // the last keyword.
            if (filterList != null) {
                for (filterText in filterList) {
                    append = text.contains(filterText)
                    if (append) {
                        break
                    }
                }
            }

            if (append) {
                logView.append("$text\n")
            }
        }
    }

    private fun onRecvMcuCmd(cmd: ByteArray) {
        // Sent-only mode ignores every received command.
        if (mFilterRxtx == FilterRxtx.TX) {
            return
        }

        if (mFilterType == FilterType.MCU) {
            appendLog("RX: " + NumberUtils.byteArrayToHexString(cmd, " "))
            return
        }

        if (mFilterType == FilterType.CAN) {
            // Needs 5 header bytes and 2 trailing bytes, so copyOfRange(5, size - 2) stays valid.
            // A 7-byte command gives an empty range, and a 10-byte command gives indices 5 to 7,
            // which is 3 bytes.
            if (cmd.size < DebugTool.CMD_LEN_MIN) return
            val cmdType = cmd[3]
            val ctrlCode = cmd[4]
            // Received CAN data must carry 96 at index 3 and 0 at index 4; the sent path checks
            // for 1 instead.
            if (cmdType != 96.toByte() || ctrlCode != 0.toByte()) return

            val canCmd = cmd.copyOfRange(5, cmd.size - 2) // Bypass the default field
            val str = NumberUtils.byteArrayToHexString(canCmd, " ")
            appendLog("RX: $str")
        }
    }

    private fun onSendMcuCmd(cmd: ByteArray) {
        // Receive-only mode ignores every sent command.
        if (mFilterRxtx == FilterRxtx.RX) {
            return
        }

        if (mFilterType == FilterType.MCU) {
            appendLog("TX: " + NumberUtils.byteArrayToHexString(cmd, " "))
            return
        }

        if (mFilterType == FilterType.CAN) {
            if (cmd.size < DebugTool.CMD_LEN_MIN) return
            val cmdType = cmd[3]
            val ctrlCode = cmd[4]
            // Direction code 1 marks sent CAN data, unlike the 0 on the receive path.
            if (cmdType != 96.toByte() || ctrlCode != 1.toByte()) return

            val canCmd = cmd.copyOfRange(5, cmd.size - 2) // Bypass the default field
            val str = NumberUtils.byteArrayToHexString(canCmd, " ")
            appendLog("TX: $str")
        }
    }

    private val mOnClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.debug_btn_exit -> {
                // hide() already posts to the main thread itself, so from a click this runs at
                // once.
                runOnUiThread { hide() }
            }
            R.id.debug_btn_float -> {
                switchToMax()
            }
            R.id.debug_btn_mini -> {
                switchToMini()
            }
            R.id.debug_btn_clear -> {
                runOnUiThread { clearLog() }
            }
            R.id.debug_btn_pause -> {
                setPauseLog(!mPauseLog)
            }
            R.id.debug_btn_save -> {
                saveLog()
            }
            R.id.debug_btn_filter_type -> {
                runOnUiThread { mMenuFilterType?.show() }
            }
            R.id.debug_btn_filter_rxtx -> {
                runOnUiThread { mMenuFilterRxtx?.show() }
            }
        }
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    private val mOnLongClickListener = View.OnLongClickListener { false }

    /**
     * The callbacks run on whatever thread McuCore calls them from, which is why appendLog posts
     * its view update to the main thread.
     */
    private val mMcuCmdListener = object : McuCore.McuCmdListener {
        override fun onMcuCmdSend(cmd: ByteArray) {
            onSendMcuCmd(cmd)
        }

        override fun onMcuCmdRecv(cmd: ByteArray) {
            onRecvMcuCmd(cmd)
        }
    }

    companion object {
        private const val TAG = "Car-DebugTool"

        private val sDataFormat: SimpleDateFormat
        private const val CMD_LEN_MIN = 7

        init {
            // Locale.ROOT keeps the digits in file names independent of the device locale.
            sDataFormat = SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.ROOT)
        }
    }
}
