/*
 * Controls and checks the USB port on MTK-based devices through sysfs and proc nodes. The mode
 * node path comes from the car.hw_mtk_usb_otg_node system property. If that is not set, the path
 * is chosen by device model, and it is empty for other models, in which case setEnableUsb does
 * nothing. isUsbHubLink reads the hub state node. The two check methods use it and cycle the port
 * only when the hub reads as not linked, either by writing the mode node or by MCU OTG commands.
 */
package android.car.server.utils

import android.car.define.DeviceDefine
import android.car.server.CarServiceMain
import android.car.utils.FileUtils
import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log
import java.io.File

object MtkHelper {
    private const val TAG = "MtkHelper"

    private const val USB_MODE_CHRG_ONLY = 0
    private const val USB_MODE_NORMAL = 1
    private const val USB_MODE_HOST_ONLY = 2

    private val MTK_USB_MODE_PATH: String = SystemProperties.get("car.hw_mtk_usb_otg_node",
        if (DeviceDefine.isDeviceMtk8321()) {
            "/sys/devices/platform/mt_usb/cmode"
        } else if (DeviceDefine.isDeviceMtk8321_90()) {
            "/sys/devices/platform/bus/mt_usb/musb-hdrc/cmode"
        } else if (DeviceDefine.isDeviceMtk6762_10()) {
            "/sys/devices/platform/mt_usb/musb-hdrc/cmode"
        } else "")

    private const val MTK_USB_HUB_STATE_NODE = "/proc/ziqi/hub_link"

    fun setEnableUsb(enable: Boolean) {
        if (TextUtils.isEmpty(MTK_USB_MODE_PATH)) {
            return
        }
        // True writes USB_MODE_NORMAL as "1"; false writes USB_MODE_CHRG_ONLY as "0".
        val modeVal: Int = if (enable) {
            USB_MODE_NORMAL
        } else {
            USB_MODE_CHRG_ONLY
        }
        try {
            FileUtils.stringToFile(MTK_USB_MODE_PATH, modeVal.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the node is missing or its content does not parse as an integer. It
     * returns true when the content reads 1 and false for any other integer; for example, " 1\n"
     * trims to 1 and gives true.
     */
    fun isUsbHubLink(): Boolean? {
        val f = File(MTK_USB_HUB_STATE_NODE)
        if (!f.exists()) {
            Log.d(TAG, "isUsbHubLink node[$f] Not exists!")
            return null
        }
        try {
            val linkState = FileUtils.readTextFile(f, 0, null)
            val intValLinkState = linkState.trim().toInt()
            return intValLinkState == 1;
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Power-cycles the USB port when the hub is reported as not linked
    fun checkUsbFor9008() {
        val connected = isUsbHubLink()
        Log.d(TAG, "checkUsbFor9008 current link=" + connected)
        // A null state (node missing or unreadable) skips the cycle, and so does a linked hub.
        if (connected != null) {
            if (!connected) {
                setEnableUsb(false)
                // Blocks the calling thread for 2000 ms between disabling and re-enabling the
                // port.
                Thread.sleep(2000)
                setEnableUsb(true)
            }
        }
    }

    // Toggles the MCU OTG mode when the hub is reported as not linked
    fun checkUsbFor9007() {
        val connected = isUsbHubLink()
        Log.d(TAG, "checkUsbFor9007 current link=" + connected)
        if (connected != null) {
            if (!connected) {
                CarServiceMain.getMcuCore().cmdSender.setMcuIOSate_OtgMode(1)
                // Also blocks the caller for 2000 ms between sending OTG mode 1 and then 0.
                Thread.sleep(2000)
                CarServiceMain.getMcuCore().cmdSender.setMcuIOSate_OtgMode(0)
            }
        }
    }
}
