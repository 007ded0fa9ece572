/*
 * Thermal control for the Px6_10 device. It hands the thermal_zone0 temperature node and four
 * property-tunable delays to ThermalBase (open start 30000, close start 0, open 2000, close 10 by
 * default). A kernel uevent observer, started at construction and stopped in onDestroy before the
 * base teardown, parses the "DVFS CPU_TEMP" value and feeds it to setTemperature. Each handled
 * temperature change also writes a mini-CPU boot count to the boot config.
 */
package android.car.server.thermal

import android.car.utils.BootConfig
import android.os.HandlerThread
import android.os.UEventObserver
import android.text.TextUtils
import android.util.Log

class ThermalPx6_10(thread: HandlerThread) : ThermalBase(
    thread,
    NODE_TEMP_PATH,
    ThermalConfig.getStartOpenCpuDelay(30000),
    ThermalConfig.getStartCloseCpuDelay(0),
    ThermalConfig.getOpenCpuCoreDelay(2000),
    ThermalConfig.getCloseCpuCoreDelay(10)
){

    companion object {
        private const val TAG = "Car-ThermalPx6_10"

        private const val NODE_TEMP_PATH = "/sys/devices/virtual/thermal/thermal_zone0/temp"
        private const val UEVENT_TEMP_KEY = "DVFS CPU_TEMP"
    }

    private val mUEventObserver: UEventObserver = object : UEventObserver() {
        override fun onUEvent(event: UEvent?) {
            if (event == null) {
                return
            }
            val eventStr: String = event.toString()
            val tempStr: String? = event.get(UEVENT_TEMP_KEY)
            Log.d(TAG, "onUEvent:${eventStr}, tempStr=${tempStr}")
            if (!TextUtils.isEmpty(tempStr)) {
                try {
                    // Characters up to and including space are trimmed before parsing, and
                    // non-numeric text is dropped by the catch below.
                    val temp = Integer.parseInt(tempStr!!.trim { it <= ' ' })
                    setTemperature(temp)
                } catch (e: NumberFormatException) {
                    // malformed temperature values are ignored
                }
            }
        }
    }

    init {
        // The key doubles as the match string, so only uevents containing it reach onUEvent.
        mUEventObserver.startObserving(UEVENT_TEMP_KEY)
    }

    override fun onDestroy() {
        mUEventObserver.stopObserving()
        super.onDestroy()
    }

    override fun onPreInit() {
        // The default table is used only when neither thermal_cpu_cfg property is set.
        this.setCpuConfig(ThermalConfig.getThermalCpuCfg("110000=1,1,1,0,0,0;105000=1,1,1,1,0,0;90000=1,1,1,1,1,0;0=1,1,1,1,1,1"))
    }

    override fun handleTempChanged() {
        super.handleTempChanged()

        val temp = getCurrentTemp()
        val highTemp = ThermalConfig.getHighTempCfg(105)
        // The degree threshold is scaled by 1000 to match the temperature reading. With the
        // default 105, a reading of 106000 writes the configured count (4 by default), while
        // 104000 writes 0.
        var enable = temp >= highTemp*1000
        if(ThermalConfig.isEnableMiniCpuBoot()){
            writeMiniCpuBootCfg(if(enable) ThermalConfig.getMiniCpuBootCount() else 0)
        }
    }

    private fun writeMiniCpuBootCfg(n: Int){
        Log.d(TAG, "writeMiniCpuBoot n=$n")
        // The count is stored as a single byte.
        BootConfig.writeByte("mini_cpu_boot", n.toByte())
    }
}
