/*
 * A plain mutable record of registration and test results: string identifiers plus boolean flags.
 * It is all public fields with no methods, so callers fill and read the fields directly.
 */
package android.car.define.register;

/**
 * Every boolean starts false, so a fresh instance reports no check present and nothing passing
 * until a caller sets the flags.
 */
public class AtRegInfo {
    //芯片编号
    public String mChipId;
    //ZiqiVersion
    public String mZiqiVersion;
    /**
     * This single video-check flag comes before six video result flags (Cvbs1 to Cvbs5 and Yuv),
     * none of which has its own Has flag.
     */
    public boolean mHasVideoCheck = false;
    public boolean mIsCvbs1Ok = false;
    public boolean mIsCvbs2Ok = false;
    public boolean mIsCvbs3Ok = false;
    public boolean mIsYuvOk = false;
    public boolean mIsCvbs4Ok = false;
    public boolean mIsCvbs5Ok = false;
    public boolean mHasGpsCheck = false;
    public boolean mIsGpsLocated = false;
    /**
     * The calibration check has no matching result field.
     */
    public boolean mHasCalibrationCheck = false;
    //无线WIFI
    public boolean mHasWifiCheck = false;
    /**
     * The serial check, like the WiFi check above it, has no paired Ok field.
     */
    public boolean mHasSerialCheck = false;
    //数据线BT
    public boolean mHasBtUartCheck = false;
    public boolean mIsBtUartOk = false;
    public boolean mHasTouchCheck = false;
    public boolean mIsTouchOk = false;
    public boolean mHasMirrorCheck = false;
    public boolean mIsMirrorOk = false;
    public boolean mHasSoundCheck = false;
    public boolean mIsSoundOk = false;
    public boolean mHasMicCheck = false;
    public boolean mIsMicOk = false;
    public boolean mHasTriColorLightCheck = false;
    public boolean mIsTriColorLightOk = false;
    public boolean mHasBacklightCheck = false;
    public boolean mIsBacklightOk = false;
    /**
     * mHasOpenRk1000 has no paired result field.
     */
    public boolean mHasOpenRk1000 = false;
    public boolean mHasDspCheck = false;
    public boolean mIsDspOk = false;
    public boolean mHasRadioCheck = false;
    public boolean mIsRadioOk = false;
    public boolean mHasReversionCheck = false;
    public boolean mIsReversionOk = false;
    public boolean mHasAuxCheck = false;
    public boolean mIsAuxOk = false;
    //BT配对
    public boolean mHasBtActivationCheck = false;
    public boolean mIsBtActivationOk = false;
    //wifi名称
    public String mWifiName;
}
