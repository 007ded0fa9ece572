/*
 * Maps Android key codes to car combo keys, each a short-press and a long-press car key, and
 * tracks for each combo whether its long press was already consumed. loadKeyConfig rebuilds the
 * map: it clears it, reinstalls the default POWER mapping, parses a touch-key configuration string
 * read from DataManager and adds each alias key that configuration names. androidKeyToCarKey then
 * reads that map. Static helpers sort car keys for endless repeat and wake-up and pick out the
 * HOME, BACK and MENU codes.
 */
package android.car.server.input

import android.car.define.CarKeyDefine
import android.car.define.CarKeyDefine.ComboKey
import android.car.server.data.DataManager
import android.car.touch_key.TouchKeyConfig
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.KeyEvent
import kotlin.jvm.JvmStatic

/**
 * The constructor does not install the default POWER mapping, so the map stays empty and every
 * lookup yields the empty combo until loadKeyConfig has run once.
 */
class CarKeyImpl private constructor() {
    /**
     * Keyed by Android key code; SparseArray.append replaces the value when the key already
     * exists, so a later alias on the same code overrides an earlier one, including the default
     * POWER entry.
     */
    private val sKeyCodeToCarKeyMap = SparseArray<ComboKey>(30)
    /**
     * Keyed by getComboValue, so combos with equal combo values share one flag; nothing in this
     * class ever clears it, and flags are only overwritten.
     */
    private val sLongConsumedState = SparseBooleanArray(30)

    companion object {
        private const val TAG = "Car-CarKeyImpl"

        @JvmStatic
        val instance: CarKeyImpl by lazy { CarKeyImpl() }


        @JvmStatic
        fun isKeyNeedInfiniteRepeat(key: Int): Boolean {
            return when (key) {
                CarKeyDefine.KEY_VOL_INC, CarKeyDefine.KEY_VOL_DEC,

                CarKeyDefine.KEY_UP,
                CarKeyDefine.KEY_DOWN,
                CarKeyDefine.KEY_LEFT,
                CarKeyDefine.KEY_RIGHT -> true

                else -> false
            }
        }


        @JvmStatic
        fun isKeyNeedWakeUp(carKey: Int): Boolean {
            // Here the listed keys return false and every other value returns true, including
            // codes not named in CarKeyDefine.
            return when (carKey) {
                CarKeyDefine.KEY_VOL_INC, CarKeyDefine.KEY_VOL_DEC,
                CarKeyDefine.KEY_MUTE, CarKeyDefine.KEY_OPEN,

                CarKeyDefine.KEY_PLAY_PAUSE,
                CarKeyDefine.KEY_NEXT,
                CarKeyDefine.KEY_PREV,
                CarKeyDefine.KEY_EQ,
                CarKeyDefine.KEY_LOUD -> false

                else -> true
            }
        }

        @JvmStatic
        fun isSpecialCarKeyCode(keycode: Int): Boolean {
            return keycode == KeyEvent.KEYCODE_HOME
                    || keycode == KeyEvent.KEYCODE_BACK
                    || keycode == KeyEvent.KEYCODE_MENU
        }
    }

    private fun addKeyCodeToCarKeyMap(keyCode: Int, shortKey: Int, longKey: Int = 0) {
        sKeyCodeToCarKeyMap.append(keyCode, ComboKey.make(shortKey, longKey))
    }

    private fun clearKeyCodeToCarKeyMap() {
        sKeyCodeToCarKeyMap.clear()
        // Reinstalling the default on each reload keeps KEYCODE_POWER mapped to KEY_POWER unless
        // the configuration aliases that code itself.
        initDefaultAliasConfig()
    }

    /**
     * 初始化默认别名配置
     * */
    private fun initDefaultAliasConfig() {
        addKeyCodeToCarKeyMap(KeyEvent.KEYCODE_POWER,
            CarKeyDefine.KEY_POWER)
    }


    fun androidKeyToCarKey(code: Int): ComboKey {
        // A code with no mapping returns EMPTY_COMBO_KEY rather than null.
        return sKeyCodeToCarKeyMap.get(code, CarKeyDefine.EMPTY_COMBO_KEY)
    }

    fun loadKeyConfig() {
        //加载触摸按键配置
        val configString = DataManager.instance.getString("data.factory.touch_key_cfg", "")
        // Clearing before parsing means aliases from an earlier load never survive a reload, even
        // when this parse fails.
        clearKeyCodeToCarKeyMap()
        val tkc = TouchKeyConfig()
        if (!TextUtils.isEmpty(configString)) {
            try {
                if (tkc.loadFromString(configString)) {
                    Log.i(TAG, "loadFromString:$tkc")
                } else {
                    Log.e(TAG, "loadFromString fail!")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Plain keys are added before slide keys, so a slide-key alias on the same Android code
        // wins.
        tkc.keys.forEach { key -> addAliasKey(key.aliasKey, key.shortKey, key.longKey) }
        tkc.slideKeys.forEach { sk ->
            addAliasKey(sk.forwardAliasKey, sk.forwardKey, 0)
            addAliasKey(sk.backwardAliasKey, sk.backwardKey, 0)
        }
    }

    /**
     * 添加别名车键
     */
    private fun addAliasKey(aliasKey: Int, shortKey: Int, longKey: Int) {
        // An alias of 0 means none; a non-Android alias is logged and skipped, and a valid one is
        // converted with carKeyToAndroidKey before it becomes the map key.
        if (aliasKey != 0) {
            if (CarKeyDefine.isAndroidKey(aliasKey)) {
                addKeyCodeToCarKeyMap(CarKeyDefine.carKeyToAndroidKey(aliasKey), shortKey, longKey)
            } else {
                Log.w(TAG, "Alias key must be a android key!!! aliasKey=$aliasKey")
            }
        }
    }

    /**
     * 判断该车键是否可以控制 电源
     * */
    fun canBePowerFun(key: ComboKey): Boolean {
        // KEY_POWER is the car key the default POWER alias maps to. The key qualifies if either its
        // short or its long press produces it.
        return key.shortKey == CarKeyDefine.KEY_POWER
                || key.longKey == CarKeyDefine.KEY_POWER
    }

    /**
     * 设置车键是否长按已经被消费
     * */
    fun setLongConsumed(key: ComboKey, consumed: Boolean) {
        // Because append overwrites the flag, passing false resets a combo that was earlier marked
        // as consumed.
        sLongConsumedState.append(key.getComboValue(), consumed)
    }

    /**
     * 判断长按是否被消费了
     * @param key 车键值
     * */
    fun isLongConsumed(key: ComboKey): Boolean {
        // A combo that was never marked reads as not consumed.
        return sLongConsumedState.get(key.getComboValue(), false)
    }

    /**
     * Unlike the companion helpers this is an instance method; eight car keys count as media keys
     * and everything else does not.
     */
    fun isMediaKey(carKey: Int): Boolean {
        return when (carKey) {
            CarKeyDefine.KEY_FF, CarKeyDefine.KEY_REW,

            CarKeyDefine.KEY_PLAY_PAUSE, CarKeyDefine.KEY_NEXT, CarKeyDefine.KEY_PREV,

            CarKeyDefine.KEY_PLAY, CarKeyDefine.KEY_PAUSE, CarKeyDefine.KEY_STOP -> true

            else -> false
        }
    }
}
