/*
 * Holds string constants naming Android app packages and their components for a car head unit:
 * media sources, video inputs, Bluetooth, settings, phone-mirroring and DAB radio apps. Each
 * component constant is a package name, a slash, and a class name. A leading dot in the class name
 * makes it relative to that package. Most component constants are built by concatenating their
 * package constant, so the two stay in step. Every field is a compile-time constant, which Java
 * inlines into the classes that read it, so changing a value means recompiling those classes as
 * well.
 */
package android.car.define;

/**
 * Only static fields are declared here, so the class is only a namespace for these constants.
 */
public class AppPackageDefine {
    
    //CAR SERVER PACKAGE
    public static final String CAR_SERVICE_PACKAGE_NAME = "android.car.server";
    
    public static final String APP_PKG_FLOAT_BALL="android.car.app.floatball";

	//原车
	public static final String APP_PKG_VIDEO2_CAR_ORIGINAL="android.car.app.video_original";
	public static final String APP_COMPONENT_VIDEO2_CAR_ORIGINAL=APP_PKG_VIDEO2_CAR_ORIGINAL+"/.OriginalMain";
    /**
     * Two entry classes share the one original-car video package, so matching on the package alone
     * cannot tell which screen is meant.
     */
    public static final String APP_COMPONENT_VIDEO2_CAR_ORIGINAL_SPECIAL=APP_PKG_VIDEO2_CAR_ORIGINAL+"/.OriginalSpecial";
	//前视
	public static final String APP_PKG_VIDEO2_FRONTVIEW="android.car.app.video_frontview";
	public static final String APP_COMPONENT_VIDEO2_FRONTVIEW=APP_PKG_VIDEO2_FRONTVIEW+"/.FrontViewMain";
	//倒车后视
	public static final String APP_PKG_VIDEO2_BACKCAR="android.car.app.video_backcar";
	public static final String APP_COMPONENT_VIDEO2_BACKCAR=APP_PKG_VIDEO2_BACKCAR+"/.BackCarMain";
	/**
	 * BackCar and BackView both live in the back-car package and differ only by class.
	 */
	public static final String APP_COMPONENT_VIDEO2_BACKVIEW=APP_PKG_VIDEO2_BACKCAR+"/.BackViewMain";
	//EXTERNAL DEVICES: DVD, TV, AUX
	public static final String APP_PKG_VIDEO2_AUX="android.car.app.video_aux";
	public static final String APP_COMPONENT_VIDEO2_AUX=APP_PKG_VIDEO2_AUX+"/.AuxMain";
	public static final String APP_PKG_VIDEO2_DVD="android.car.app.video_dvd";
	public static final String APP_COMPONENT_VIDEO2_DVD=APP_PKG_VIDEO2_DVD+"/.DvdMain";
	public static final String APP_PKG_VIDEO2_TV="android.car.app.video_tv";
	public static final String APP_COMPONENT_VIDEO2_TV=APP_PKG_VIDEO2_TV+"/.TvMain";


	/**
	 * Unlike the per-source VIDEO2 packages above, this one package holds every video mode as a
	 * separate class, so each mode is chosen by its component rather than its package.
	 */
	public static final String APP_PKG_VIDEO1="android.car.app.video";
	public static final String APP_COMPONENT_VIDEO1_DVD=APP_PKG_VIDEO1+"/.ModeDvd";
	public static final String APP_COMPONENT_VIDEO1_TV=APP_PKG_VIDEO1+"/.ModeTv";
	public static final String APP_COMPONENT_VIDEO1_AUX=APP_PKG_VIDEO1+"/.ModeAux";
	public static final String APP_COMPONENT_VIDEO1_USB=APP_PKG_VIDEO1+"/.ModeUsb";
	public static final String APP_COMPONENT_VIDEO1_SD=APP_PKG_VIDEO1+"/.ModeSd";
	public static final String APP_COMPONENT_VIDEO1_DVBT=APP_PKG_VIDEO1+"/.ModeDvbt";
	public static final String APP_COMPONENT_VIDEO1_CMMB=APP_PKG_VIDEO1+"/.ModeCmmb";
	public static final String APP_COMPONENT_VIDEO1_FRONTVIEW=APP_PKG_VIDEO1+"/.ModeFrontView";
	public static final String APP_COMPONENT_VIDEO1_BACKCAR=APP_PKG_VIDEO1+"/.ModeBackCar";
	public static final String APP_COMPONENT_VIDEO1_BACKVIEW=APP_PKG_VIDEO1+"/.ModeBackView";
	public static final String APP_COMPONENT_VIDEO1_CAR_ORIGINAL=APP_PKG_VIDEO1+"/.ModeCarOriginal";
	
	public static final String APP_PKG_MUSIC="android.car.app.media";
	/**
	 * Written out in full instead of from APP_PKG_MUSIC, so this component does not follow a
	 * change to that package constant.
	 */
	public static final String APP_COMPONENT_MUSIC="android.car.app.media/.MediaMain";
	
    public static final String APP_PKG_FACTORY_SETTING="android.car.app.factorysetting";
    public static final String APP_COMPONENT_FACTORY_SETTING=APP_PKG_FACTORY_SETTING+"/.FactoryActivity";
    /**
     * The class path has more than one segment after the dot, so the class lives in a sub-package
     * under the factory-setting package.
     */
    public static final String APP_COMPONENT_TOUCH_CALIBRATION_SERVICE=APP_PKG_FACTORY_SETTING+"/.touch_study.CalibrationService";
    
    
	public static final String APP_PKG_UPDATE="android.car.app.update";
	public static final String APP_COMPONENT_UPDATE=APP_PKG_UPDATE+"/.UpdateMain";

	public static final String APP_PKG_CANBUS_SERVICE="android.car.app.canbus";
	public static final String APP_COMPONENT_CANBUS_SERVICE=APP_PKG_CANBUS_SERVICE+"/.CanbusService";

    public static final String APP_PKG_FILE_MANAGER="android.car.app.carfilemanager";
    public static final String APP_COMPONENT_FILE_MANAGER=APP_PKG_FILE_MANAGER+"/.MainActivity";
    
    
	/**
	 * These two packages have no matching component constant here, so code naming them can only
	 * refer to them by package.
	 */
	public static final String APP_PKG_CAR_ASSISTANT="android.car.app.apk";
    public static final String APP_PKG_TPMS="android.car.app.tpms";
    
    
    public static final String APP_PKG_CAR_SETTINGS="android.car.app.car_settings";
    
	public static final String APP_PKG_BT="android.car.app.bt";
    /**
     * The Bluetooth service is in a package of its own, separate from APP_PKG_BT, so BtBackService
     * and BtService belong to different apps.
     */
    public static final String APP_PKG_BT_SERVICE="android.car.service.bt";
    
	public static final String APP_COMPONENT_BT_MAIN=APP_PKG_BT+"/.BtMain";
	public static final String APP_COMPONENT_BT_PHONE=APP_PKG_BT+"/.BtPhone";
	public static final String APP_COMPONENT_BT_MUSIC=APP_PKG_BT+"/.BtMusic";
	public static final String APP_COMPONENT_BT_TALKING=APP_PKG_BT+"/.BtTalking";
	public static final String APP_COMPONENT_BT_BACK_SERVICE=APP_PKG_BT+"/.BtBackService";
    /**
     * Built from APP_PKG_BT_SERVICE, not APP_PKG_BT like the components above it.
     */
    public static final String APP_COMPONENT_BT_SERVICE=APP_PKG_BT_SERVICE+"/.BtService";
    
    
	public static final String APP_PKG_PHONE_ENTRY="com.android.dialer.entry";
    public static final String APP_COMPONENT_PHONE_ENTRY=APP_PKG_PHONE_ENTRY + "/.DialtactsActivity";
    
    public static final String APP_PKG_CHROME="com.android.chrome";


	public static final String APP_PKG_GPS_LOADER="android.car.app.gps";
	public static final String APP_COMPONENT_GPS_LOADER=APP_PKG_GPS_LOADER+"/.GpsMain";
    /**
     * Shares the GPS package with GpsMain, reached through a different class.
     */
    public static final String APP_COMPONENT_GPS_SELECTOR=APP_PKG_GPS_LOADER+"/.GpsSelector";


    public static final String APP_PKG_RADIO="com.navimods.radio";
    public static final String APP_COMPONENT_RADIO=APP_PKG_RADIO + "/.RadioActivity";
	
	public static final String APP_PKG_MP4="android.car.app.mp4";
	public static final String APP_COMPONENT_MP4=APP_PKG_MP4+"/.Mp4Main";
	
    public static final String APP_PKG_SETTINGS="com.android.settings";
    public static final String APP_COMPONENT_SETTINGS=APP_PKG_SETTINGS + "/.Settings";
    
    public static final String APP_PKG_AUDIO_SETTINGS="android.car.app.audio_setting";
    public static final String APP_COMPONENT_AUDIO_SETTINGS=APP_PKG_AUDIO_SETTINGS + "/.AudioSetting";
	
    public static final String APP_PKG_SYNC_EC="net.easyconn";
    public static final String APP_COMPONENT_SYNC_EC=APP_PKG_SYNC_EC + "/.WelcomeActivity";

    public static final String APP_PKG_ZLINK="com.zjinnova.zlink";
    public static final String APP_COMPONENT_SYNC_ZLINK=APP_PKG_ZLINK + "/.main.view.SplashActivity";

    public static final String APP_PKG_JLINK="com.example.carlink.autoplay";
    public static final String APP_COMPONENT_SYNC_JLINK=APP_PKG_JLINK + "/.MainActivity";

    public static final String APP_PKG_SYNC_WELINK="com.wedrive.android.wenet";
    /**
     * Only the newer WeLink package gets a component constant, so launching by component always
     * targets the newer package name.
     */
    public static final String APP_PKG_SYNC_WELINK_OLD="com.wedrive.android.welink";
    /**
     * The WeLink entry point is DialogActivity, not a MainActivity like several other mirroring
     * apps.
     */
    public static final String APP_COMPONENT_SYNC_WELINK=APP_PKG_SYNC_WELINK + "/.DialogActivity";

    public static final String APP_PKG_SYNC_AUTOPLAY="cn.manstep.phonemirrorBox";
    public static final String APP_COMPONENT_SYNC_AUTOPLAY=APP_PKG_SYNC_AUTOPLAY + "/.MainActivity";

    public static final String APP_PKG_TORQUE="org.prowl.torque";
    public static final String APP_PKG_DAB_Z="com.zoulou.dab";
    public static final String APP_COMPONENT_DAB_Z=APP_PKG_DAB_Z + "/.activity.MainActivity";

    /**
     * Holds the same package string as APP_PKG_DAB, so a package check treats both DAB variants as
     * one app.
     */
    public static final String APP_PKG_DAB_UART="com.ex.dabplayer.pad";

    public static final String APP_PKG_DAB="com.ex.dabplayer.pad";
    public static final String APP_COMPONENT_DAB=APP_PKG_DAB + "/.activity.MainActivity";
    /**
     * APP_COMPONENT_DAB and this one share a package and differ only by sub-package:
     * ".activity.MainActivity" versus ".ui.MainActivity". Only the component tells the two DAB
     * variants apart.
     */
    public static final String APP_COMPONENT_DAB_UART=APP_PKG_DAB_UART + "/.ui.MainActivity";
}
