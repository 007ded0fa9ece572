/*
 * Maps factory configuration values read from DataManager onto the enabled state of car apps and
 * activities through AppEnableHelper. For the integer keys, 0 disables, 2 leaves the current state
 * untouched, and any other value enables. checkAppPackageEnable and checkAppActivityEnable apply
 * the mappings in bulk, while onDataChange re-applies only the mapping tied to the changed key.
 * The car.video_apk_version property is read once per process. It decides whether the video
 * features are toggled as separate packages or as activities inside one shared video package. A
 * second construction in the same process throws.
 */
package android.car.server.app

import android.car.server.R
import android.car.server.data.DataManager
import android.car.server.main.Global
import android.content.ComponentName
import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log

class AppCheckHelper {

    companion object {

        private const val TAG = "AppCheckHelper"

        /**
         * Set by the first construction and never reset, so any later AppCheckHelper construction
         * in this process throws from init.
         */
        private var INSTANCE_INIT = false

        private val VIDEO_APK_VERSION = SystemProperties.getInt("car.video_apk_version", 0)
        /**
         * True for version 2 or higher. With the fallback 0 when the property is unset, the
         * activity-based video paths are used.
         */
        private val IS_VIDEO_APK_V2 = VIDEO_APK_VERSION >= 2
    }

    private val mContext = Global.context
    private val mDataManager = DataManager.instance

    init {
        if (INSTANCE_INIT) {
            throw RuntimeException("AppCheckHelper INSTANCE already init!")
        }
        INSTANCE_INIT = true
    }

    /**
     * Reads cfgKey as an Int with def as the fallback and enables or disables the whole package.
     * Value 2 means no change, so a key whose default is 2 leaves the package alone until it is
     * configured. An empty key or package name skips the work, and any exception is printed and
     * swallowed.
     */
    private fun checkPackageEnable(cfgKey: String, def: Int, pkgName: String) {
        if (!TextUtils.isEmpty(cfgKey) && !TextUtils.isEmpty(pkgName)) {
            try {
                val config = mDataManager.getInt(cfgKey, def)
                Log.i(TAG, "checkPackageEnable key=$cfgKey, def=$def, config=$config, pkgName=$pkgName")

                if (config != 2) {
                    AppEnableHelper.setPackageEnable(mContext, pkgName, config != 0)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // 检测组件的启用状态
    private fun checkActivityEnable(cfgKey: String, def: Int, cmpName: String) {
        // Same 0/2/other rule as checkPackageEnable, but it toggles one activity given as a
        // flattened "package/.Class" name. Example: config 5 enables it, config 0 disables it, and
        // config 2 skips it.
        if (!TextUtils.isEmpty(cfgKey) && !TextUtils.isEmpty(cmpName)) {
            try {
                val config = mDataManager.getInt(cfgKey, def)
                Log.i(TAG, "checkActivityEnable key=$cfgKey, def=$def, config=$config, cmpName=$cmpName")

                if (config != 2) {
                    AppEnableHelper.setComponentEnable(mContext, cmpName, config != 0)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Public, unlike the other single checks, so callers can apply this one activity mapping on
     * its own. It defaults to enabled.
     */
    fun checkMtkFrontViewEnable() {
        checkActivityEnable("data.factory.app.enable_mtk_front_view", 1, "android.car.app.mtk/.FrontView")
    }

    /**
     * V2 video builds ship DVD as its own package, while older builds toggle the ModeDvd activity
     * inside the shared video package. AUX and front view below follow the same split.
     */
    private fun checkDvdEnable() {
        if (IS_VIDEO_APK_V2) {
            checkPackageEnable("data.factory.app.enable_dvd", 1, "android.car.app.video_dvd")
        } else {
            checkActivityEnable("data.factory.app.enable_dvd", 1, "android.car.app.video/.ModeDvd")
        }
    }

    private fun checkAuxEnable() {
        if (IS_VIDEO_APK_V2) {
            checkPackageEnable("data.factory.app.enable_aux", 1, "android.car.app.video_aux")
        } else {
            checkActivityEnable("data.factory.app.enable_aux", 1, "android.car.app.video/.ModeAux")
        }
    }

    private fun checkFrontViewEnable() {
        if (IS_VIDEO_APK_V2) {
            checkPackageEnable("data.factory.app.enable_frontview", 1, "android.car.app.video_frontview")
        } else {
            checkActivityEnable("data.factory.app.enable_frontview", 1, "android.car.app.video/.ModeFrontView")
        }
    }

    private fun checkRadioEnable() {
        checkPackageEnable("data.factory.app.enable_radio", 1, "android.car.app.radio")
    }

    private fun checkTpmsEnable() {
        // Default 2 means the TPMS package keeps its current state until the key holds 0 or
        // another value.
        checkPackageEnable("data.factory.app.enable_tpms", 2, "android.car.app.tpms")
    }

    private fun checkTvEnable() {
        // tv_type is a selector rather than the 0/2/other flag: 1 and 2 pick TV variants, any
        // other value turns TV off, and no value means leave unchanged. Example: 2 on a pre-V2
        // build enables ModeCmmb and disables ModeTv, while on V2 it enables the video_tv package.
        val enableTv = mDataManager.getInt("data.factory.tv_type", 0)
        Log.i(TAG, "checkTvEnable enableTv=$enableTv")

        val enableTv1 = enableTv == 1
        val enableTV2 = enableTv == 2
        if (IS_VIDEO_APK_V2) {
            AppEnableHelper.setPackageEnable(mContext, "android.car.app.video_tv", enableTv1 || enableTV2)
        } else {
            AppEnableHelper.setComponentEnable(mContext, "android.car.app.video/.ModeCmmb", enableTV2)
            AppEnableHelper.setComponentEnable(mContext, "android.car.app.video/.ModeTv", enableTv1)
        }
    }

    private fun checkBtEnable() {
        checkPackageEnable("data.factory.app.enable_bt", 1, "android.car.app.bt")
    }

    private fun checkZlinkEnable() {
        // Default 0, so this package stays disabled unless the key is set otherwise. The jlink and
        // welink checks use the same default.
        checkPackageEnable("data.factory.app.enable_zlink", 0, "com.zjinnova.zlink")
    }

    private fun checkJlinkEnable() {
        checkPackageEnable("data.factory.app.enable_jlink", 0, "com.example.carlink.autoplay")
    }

    private fun checkECEnable() {
        checkPackageEnable("data.factory.app.enable_ec", 1, "net.easyconn")
    }

    private fun checkWelinkEnable() {
        // One key drives both packages, so they always end up in the same state.
        checkPackageEnable("data.factory.app.enable_welink", 0, "com.wedrive.android.welink")
        checkPackageEnable("data.factory.app.enable_welink", 0, "com.wedrive.android.wenet")
    }

    private fun checkPhoneEntry() {
        // Default 2 leaves the dialer entry untouched until configured.
        checkPackageEnable("data.factory.app.phone_entry_setting", 2, "com.android.dialer.entry")
    }

    private fun checkMp4Enable() {
        checkPackageEnable("data.factory.app.enable_mp4", 1, "android.car.app.mp4")
    }

    private fun checkFileManagerEnable() {
        checkPackageEnable("data.factory.app.enable_file_manager", 1, "android.car.app.carfilemanager")
    }

    private fun checkCarAssistantEnable() {
        checkPackageEnable("data.factory.app.enable_assistant", 1, "android.car.app.apk")
    }

    private fun checkChromeEnable() {
        checkPackageEnable("data.factory.app.enable_chrome", 1, "com.android.chrome")
    }

    /**
     * Dispatches a changed key to the check that owns it. value, reason and flags are ignored
     * because each check re-reads the current value from DataManager. Both audio keys route to
     * checkAudioSetting because it reads them together. Keys not listed here do nothing.
     */
    fun onDataChange(key: String, value: Any?, reason: String?, flags: Int) {
        when (key) {

            "data.factory.app.enable_frontview" -> checkFrontViewEnable()

            "data.factory.app.enable_aux" -> checkAuxEnable()

            "data.factory.app.enable_dvd" -> checkDvdEnable()

            "data.factory.app.enable_assistant" -> checkCarAssistantEnable()

            "data.factory.app.phone_entry_setting" -> checkPhoneEntry()

            "data.factory.app.enable_tpms" -> checkTpmsEnable()

            "data.factory.app.enable_bt" -> checkBtEnable()

            "data.factory.app.enable_radio" -> checkRadioEnable()

            "data.factory.tv_type" -> checkTvEnable()

            "data.factory.app.enable_zlink" -> checkZlinkEnable()

            "data.factory.app.audio_setting_entry", "data.factory.app.hide_other_audio_setting" -> checkAudioSetting()

            "data.factory.app.enable_jlink" -> checkJlinkEnable()

            "data.factory.app.enable_ec" -> checkECEnable()

            "data.factory.app.enable_welink" -> checkWelinkEnable()

            "data.factory.app.enable_mp4" -> checkMp4Enable()

            "data.factory.app.enable_file_manager" -> checkFileManagerEnable()

            "data.factory.app.enable_chrome" -> checkChromeEnable()
        }
    }

    /**
     * Applies the package-level mappings. The video checks run here only on V2 builds, where they
     * toggle packages. On older builds they toggle activities and are left to
     * checkAppActivityEnable.
     */
    fun checkAppPackageEnable() {
        checkRadioEnable()
        checkBtEnable()
        checkZlinkEnable()
        checkJlinkEnable()
        checkECEnable()
        checkWelinkEnable()
        checkTpmsEnable()
        checkPhoneEntry()
        if (IS_VIDEO_APK_V2) {
            checkDvdEnable()
            checkTvEnable()
            checkFrontViewEnable()
            checkAuxEnable()
        }
        checkAudioSetting()
        checkMp4Enable()
        checkFileManagerEnable()
        checkCarAssistantEnable()
        checkChromeEnable()
    }

    /**
     * Applies the four video mappings whatever the build version, so on V2 builds calling both
     * bulk methods repeats them. AppEnableHelper writes only when the current state differs.
     */
    fun checkAppActivityEnable() {
        checkDvdEnable()
        checkTvEnable()
        checkFrontViewEnable()
        checkAuxEnable()
    }

    /**
     * With hiding on (the default), every package listed in car_audio_setting_component_values is
     * disabled except the one whose component matches the configured entry. With hiding off, all
     * listed packages are enabled.
     */
    private fun checkAudioSetting() {
        val isHideOtherAudioSetting = mDataManager.getBoolean("data.factory.app.hide_other_audio_setting", true)
        var compExcept: ComponentName? = null
        if (isHideOtherAudioSetting) {

            // 第一级默认使用内置个人设置
            val settingEntry = mDataManager.getString("data.factory.app.audio_setting_entry", "android.car.app.audio_setting/.AudioSetting")
            try {
                // A null string throws at !! and an unparsable one yields null. Either way
                // compExcept stays null, so the built-in AudioSetting fallback below runs.
                compExcept = ComponentName.unflattenFromString(settingEntry!!)
            } catch (e: Exception) {
            }

            // 第二级尝试使用默认的个人设置
            if (compExcept == null) {
                try {
                    compExcept = ComponentName.unflattenFromString("android.car.app.audio_setting/.AudioSetting")
                } catch (e: Exception) {
                }

            }
        }

        val compArray = mContext.resources.getStringArray(R.array.car_audio_setting_component_values)
        for (compStr in compArray) {
            if (!TextUtils.isEmpty(compStr)) {
                try {
                    val cmpName: ComponentName? = ComponentName.unflattenFromString(compStr)
                    if (cmpName != null) {

                        // 如果则隐藏其它入口, 除默认个人设置入口, 其它全部关闭
                        val toEnabled = !isHideOtherAudioSetting || cmpName == compExcept
                        AppEnableHelper.setPackageEnable(mContext, cmpName.packageName, toEnabled)
                    }
                } catch (e: Exception) {
                }

            }
        }
    }
}
