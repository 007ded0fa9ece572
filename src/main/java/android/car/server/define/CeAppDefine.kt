/*
 * Integer ids for CE apps and sources. The values are not contiguous, are declared out of numeric
 * order, and CE_APP_Special is -1, below all the others.
 */
package android.car.server.define

object CeAppDefine {
    const val CE_APP_Special = -1
    const val CE_APP_MainMain = 0
    const val CE_APP_MainBlack = 1
    const val CE_APP_MainBt = 4
    const val CE_APP_MainBtMusic = 5
    const val CE_APP_MainRadio = 3
    const val CE_APP_Navigation = 6
    const val CE_APP_Setting = 26// 设置
    const val CE_APP_SetSys = 30// 系统设置
    const val CE_APP_SetAudio = 27// 音量设置
    const val CE_APP_SetCal = 31// 校准
    const val CE_APP_CarUsb = 49
    const val CE_APP_Onstar = 48
    const val CE_APP_SYNC = 56
    const val CE_APP_CarOriginal = 58
    const val CE_APP_DAB_UART = 0x40
    /**
     * 0x3D to 0x3F are 61 to 63 and 0x40 is 64, all above 58, the largest decimal id here.
     */
    const val CE_VIRTUAL_APP_DVD = 0x3F
    const val CE_VIRTUAL_APP_EQ = 0x3D
    const val CE_VIRTUAL_APP_RGB = 0x3E
    const val CE_APP_VideoAux = 17
    const val CE_APP_VideoAux2 = 18
    const val CE_APP_VideoTv = 23
    const val CE_APP_VideoCmmb = 24
    const val CE_APP_VideoDvbt = 25
    const val CE_APP_VideoCcd = 21
    const val CE_APP_ExeVirtualSixDisc = 42
    const val CE_APP_VideoCd = 12
    const val CE_APP_VideoUsb = 13
    const val CE_APP_VideoUsb2 = 14
    const val CE_APP_VideoSd = 15
    const val CE_APP_Mp4 = 8
    const val CE_APP_ThirdSource = 7
}
