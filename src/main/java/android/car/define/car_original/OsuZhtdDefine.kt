/*
 * Defines the keys, zero defaults and mode codes for the original-car integration, plus a registry
 * of head-unit models. Each MachineInfo registers itself in machineMap when it is built, under an
 * id that packs the car type above the low byte, and both getMachineInfo lookups read that table.
 * The model constants are properties of this object, so the table fills in declaration order when
 * the object is first initialised, and any lookup triggers that initialisation.
 */
package android.car.define.car_original

import android.util.SparseArray

/*************************************************
  功能说明：原车项目专用定义
*************************************************/
object OsuZhtdDefine {

  /**
   * 前缀
   */
  const val ZHTD_DATA_PREFIX = "data.zhtd."
  const val ZHTD_CBK_PREFIX = "callback.zhtd."
  const val ZHTD_REQ_PREFIX = "request.zhtd."
  const val ZHTD_STATE_PREFIX = "state.zhtd."
  const val ZHTD_FACTORY_PREFIX = "data.factory.zhtd."

  /**
   * MCU类型
   */
  const val ZHTD_STATE_MCU_TYPE = ZHTD_STATE_PREFIX + "mcu_type"
  const val ZHTD_STATE_CAR_TYPE = ZHTD_STATE_PREFIX + "car_type" // 汽车品牌
  const val ZHTD_STATE_CAR_OUTTEMP = ZHTD_STATE_PREFIX + "car_outtemp" // 车外温度
  const val ZHTD_STATE_CAR_HANDBRAKE = ZHTD_STATE_PREFIX + "car_handbrake" // 手刹状态
  const val ZHTD_STATE_CAR_SPEED = ZHTD_STATE_PREFIX + "car_speed" // 车速
  const val ZHTD_STATE_CAR_OILMASS = ZHTD_STATE_PREFIX + "car_oilmass" // 油量
  const val ZHTD_STATE_CAR_SAFETYBELT = ZHTD_STATE_PREFIX + "car_safetybelt" // 安全带状态
  const val ZHTD_STATE_SWITCH_ADD_AUDIO_MODE = ZHTD_STATE_PREFIX + "switch_add_audio_mode" // 切换附加音频模式
  const val ZHTD_STATE_SYSTEM_VOLUME = ZHTD_STATE_PREFIX + "system_volume" // 系统音量
  const val ZHTD_STATE_NAVIGATION_VOLUME = ZHTD_STATE_PREFIX + "navigation_volume" // 导航音量
  const val ZHTD_STATE_BT_CALL_VOLUME = ZHTD_STATE_PREFIX + "bt_call_volume" // 蓝牙电话音量
  const val ZHTD_STATE_NEED_INTERCEPT_TOUCH = ZHTD_STATE_PREFIX + "need_intercept_touch"
  const val ZHTD_STATE_IS_HOME_RESUME = ZHTD_STATE_PREFIX + "is_home_resume"
  const val ZHTD_STATE_ARM_BT_STATE = ZHTD_STATE_PREFIX + "arm_bt_state"
  /**
   * 工厂配置
   */
  const val ZHTD_FACTORY_MID_PITCH = ZHTD_FACTORY_PREFIX + "mid_pitch" //中音设置
  const val ZHTD_FACTORY_HIGH_PITCH = ZHTD_FACTORY_PREFIX + "high_pitch" //高音设置
  const val ZHTD_FACTORY_LOW_PITCH = ZHTD_FACTORY_PREFIX + "low_pitch" //低音设置
  const val ZHTD_FACTORY_TURN_AUTO_ENTER_360 = ZHTD_FACTORY_PREFIX + "turn_auto_enter_360" //转向自动进入360
  const val ZHTD_FACTORY_LEFT_RIGHT_MIRROR = ZHTD_FACTORY_PREFIX + "left_right_mirror" //左右反向
  const val ZHTD_FACTORY_BACK_CAR_TYPE = ZHTD_FACTORY_PREFIX + "back_car_type" //倒车线型设置
  const val ZHTD_FACTORY_BACK_CAR_TRAJECTORY = ZHTD_FACTORY_PREFIX + "back_car_trajectory" //倒车轨迹设置

  /**
   * Default values paired with the factory and state keys above; every one is zero.
   */
  const val DEF_BACK_CAR_TRAJECTORY = 0
  const val DEF_BACK_CAR_TYPE = 0
  const val DEF_MID_PITCH = 0
  const val DEF_HIGH_PITCH = 0
  const val DEF_LOW_PITCH = 0
  const val DEF_TURN_AUTO_ENTER_360 = 0
  const val DEF_LEFT_RIGHT_MIRROR = 0
  const val DEF_CAR_TYPE = 0
  const val DEF_SWITCH_ADD_AUDIO_MODE = 0
  const val DEF_SYSTEM_VOLUME = 0
  const val DEF_NAVIGATION_VOLUME = 0
  const val DEF_BT_CALL_VOLUME = 0

  /**
   * 显示模式
   */
  const val DISPLAY_MODE_ANDROID = 0
  const val DISPLAY_MODE_ORIGIN_CAR = 1
  const val DISPLAY_MODE_AV_IN = 6
  const val DISPLAY_MODE_BACK_CAR = 7

  /**
   * 原车音频模式
   */
  const val ORIGIN_CAR_AUDIO_MODE_ORIGIN = 0
  const val ORIGIN_CAR_AUDIO_MODE_EXTEND = 1

  /**
   * 音频模式
   */
  const val AUDIO_MODE_NONE = 0  // 无，默认
  const val AUDIO_MODE_AUX = 1  // AUX

  /**
   * 车厂类型定义:
   */
  const val CAR_TYPE_BMW = 0
  const val CAR_TYPE_AUDI = 1
  const val CAR_TYPE_BENZ = 2
  const val CAR_TYPE_LEXUS = 3
  /**
   * The four known brands have an id equal to their ordinal, and UNKNOWN carries -1 and is
   * declared last.
   */
  enum class CarType(val id: Int) {
    BMW(CAR_TYPE_BMW),
    AUDI(CAR_TYPE_AUDI),
    BENZ(CAR_TYPE_BENZ),
    LEXUS(CAR_TYPE_LEXUS),
    UNKNOWN(-1);
    companion object {
      fun fromInt(id: Int): CarType {
        // Looks up by ordinal index, which works only because ids 0..3 match declaration order:
        // fromInt(2) gives BENZ and fromInt(7) gives UNKNOWN, and fromInt(4) also gives UNKNOWN
        // because UNKNOWN is the last index.
        return if (id >= 0 && id <= values().lastIndex) values()[id] else UNKNOWN
      }
    }
  }
  /**
   * Describes one head-unit model; as a data class, two instances with the same five fields
   * compare equal.
   */
  data class MachineInfo(val car:CarType, val id:Int, val screenWidth:Int, val screenHeight:Int, val comment:String) {
    /**
     * Puts the car id in the high bits and the model id in the low byte: AUDI (1) with id 0x10
     * gives (1 shl 8) or 0x10 = 0x110 = 272, and BMW (0) with id 128 gives 128. Model ids above
     * 0xFF would overlap the car bits.
     */
    val combinedId = (car.id shl 8) or id
    init {
      // Registration is part of construction, so instances built outside this object also enter
      // the table. SparseArray.put replaces an earlier entry with the same combinedId, so the last
      // one built wins.
      machineMap.put(combinedId, this)
    }
  }
  // 必须在下面的机型常量之前初始化，机型构造时会注册到此表
  val machineMap = SparseArray<MachineInfo>()
  /**
   * Recomputes the combined id with the same formula as MachineInfo and returns null for an
   * unregistered model, e.g. BMW with id 5 (combined 5).
   */
  fun getMachineInfo(car: CarType, id:Int): MachineInfo? {
    val combinedId = (car.id shl 8) or id
    return machineMap[combinedId, null]
  }
  fun getMachineInfo(combinedId:Int): MachineInfo? {
    return machineMap[combinedId, null]
  }

  // 宝马系列
  val BMW_0 = MachineInfo(CarType.BMW, 0, 1280, 480, "0:1280*480 1(EVO/NBT 8.8/10.25)")
  val BMW_1 = MachineInfo(CarType.BMW, 1, 1280, 480, "1:1280*480 2(EVO/NBT 8.8/10.25)")
  val BMW_2 = MachineInfo(CarType.BMW, 2, 1280, 480, "2:1280*480 (CIC 8.8/10.25)")
  val BMW_3 = MachineInfo(CarType.BMW, 3, 1280, 480, "3:800*480 1(EVO/NBT 6.5)")
  val BMW_4 = MachineInfo(CarType.BMW, 4, 1280, 480, "4:800*480 2(EVO/NBT 6.5)")
  val BMW_7 = MachineInfo(CarType.BMW, 7, 1280, 480, "7:800*480 1(CIC 6.5)")
  val BMW_8 = MachineInfo(CarType.BMW, 8, 1280, 480, "8:800*480 2(CIC 6.5)")
  val BMW_9 = MachineInfo(CarType.BMW, 9, 1280, 480, "9:800*480 3(CIC 6.5)")
  val BMW_126 = MachineInfo(CarType.BMW, 126, 1280, 480, "126:800*480 1(CCC 6.5)")
  val BMW_128 = MachineInfo(CarType.BMW, 128, 1280, 480, "128:1280*480 1(CCC 8.8)")
  val BMW_129 = MachineInfo(CarType.BMW, 129, 1280, 480, "129:1280*480 2(CCC 8.8)")

  // 奔驰系列
  val BENZ_0 = MachineInfo(CarType.BENZ, 0X00, 0, 0, "0X00: NTG4.5_400")
  val BENZ_1 = MachineInfo(CarType.BENZ, 0X01, 0, 0, "0X01: NTG4.5_800")
  val BENZ_2 = MachineInfo(CarType.BENZ, 0X02, 0, 0, "0X02: NTG4.0_800")
  val BENZ_3 = MachineInfo(CarType.BENZ, 0X03, 0, 0, "0X03: NTG4.0_400")
  val BENZ_4 = MachineInfo(CarType.BENZ, 0X04, 0, 0, "0X04: NTG4.7_800")
  val BENZ_5 = MachineInfo(CarType.BENZ, 0X05, 0, 0, "0X05: NTG4.7_400")
  val BENZ_6 = MachineInfo(CarType.BENZ, 0X06, 0, 0, "0X06: NTG5.0_800")
  val BENZ_80 = MachineInfo(CarType.BENZ, 0X80, 0, 0, "0X80: NTG5.0_960")
  val BENZ_81 = MachineInfo(CarType.BENZ, 0X81, 0, 0, "0X81: NTG5.0_1440")

  // 奥迪
  val AUDI_0 = MachineInfo(CarType.AUDI, 0, 800, 480, "0x00:A4L_800*480 1")
  val AUDI_1 = MachineInfo(CarType.AUDI, 1,  800, 480, "0x01:A4L_800*480 2")
  val AUDI_2 = MachineInfo(CarType.AUDI, 2,  800, 480, "0x02:Q5L_800*480/Q5_400*234")
  val AUDI_3 = MachineInfo(CarType.AUDI, 3,  400, 234, "0x03:A3_400*234/Q3_400*234")
  val AUDI_4 = MachineInfo(CarType.AUDI, 4,  800, 480, "0x04:A3_800*480/Q5_800*480")

  /**
   * Audi ids jump from 4 to 0x10 and 0x20, giving combined ids 0x110 and 0x120.
   */
  val AUDI_10 = MachineInfo(CarType.AUDI, 0x10, 1280, 480, "0x10:A4L_1280*480/A6_800*480")
  val AUDI_20 = MachineInfo(CarType.AUDI, 0x20, 1280, 480, "0x20:A4L_1280*480 2")
}
