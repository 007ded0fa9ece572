/*
 * Declares radio controls: RDS option toggles, band and frequency setting, search, scan and seek
 * states, programme-type index selection and a PS command.
 */
package android.car.server.mcu.sender

interface RadioSender {
    // 设置RDS主动模式配置
    fun setRadioAfOn(afOn: Boolean)

    fun setRadioTaOn(taOn: Boolean)

    fun setRadioLocOn(locOn: Boolean)

    fun setRadioStOn(stOn: Boolean)

    fun setRadioPtyOn(ptyOn: Boolean)

    // 设置收音机波段与主频率
    fun setRadioMainFreq(band: Int, freq: Int)

    // 设置频点
    fun setRadioFreq(h: Int, l: Int)

    // 设置RDS收音搜索状态
    fun setRadioSearchState(search: Boolean)

    // 设置RDS收音扫描状态
    fun setRadioScanState(scan: Boolean)

    // 设置RDS收音搜台状态
    fun setRadioSeekState(seekOp: Int)

    fun setRadioPtyIndex(n: Int)

    fun setRadioPtyIndexNew(n: Int)

    /**
     * Carries the PS on/off flag together with the band and frequency it applies to.
     */
    fun sendRadioPsCmd(psOn: Boolean, band: Int, freq: Int)
}
