package android.car.server.provider

object NotifyWhiteList {

    private val sWhiteList = HashSet<String>(20)

    init {
        // bt pair list
        sWhiteList.add("state.bt.pair_list")
        // bt local mac addr
        sWhiteList.add("state.bt.local_addr")
        // bt local name
        sWhiteList.add("state.bt.local_name")
        // mcu battery voltage
        sWhiteList.add("info.set.mcu_battery_volt")
        // status bar voltage enabled
        sWhiteList.add("data.set.status_bar_voltage_enable")
    }

    fun isInWhiteList(key: String): Boolean {
        return sWhiteList.contains(key)
    }
}
