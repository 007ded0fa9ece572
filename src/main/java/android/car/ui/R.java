package android.car.ui;

public final class R {
	private R() {}

    public static final class styleable {
    	public static final int[] ButtonGroup = { 2130837518 };
    	public static final int[] SeekBar = { 2130837517 };
    	public static final int[] SwitchButton = { 2130837505, 2130837506, 2130837519, 2130837520,
                2130837521 };
    	public static final int ButtonGroup_selectedIndex = 0;
    	public static final int SeekBar_isHorizontal = 0;
    	public static final int SwitchButton_btnNormal = 0;
    	public static final int SwitchButton_btnPressed = 1;
    	public static final int SwitchButton_switchBackground = 2;
    	public static final int SwitchButton_switchFrame = 3;
    	public static final int SwitchButton_switchMask = 4;

    	private styleable() {}
    }

    public static final class string {
    	//app名称
		public static final int app_name_front_view = 2131361803;
		public static final int app_name_back_view = 2131361796;
		public static final int app_name_sd = 2131361806;
		public static final int app_name_bt = 2131361798;
		public static final int app_name_ipod = 2131361804;
		public static final int app_name_tv = 2131361808;
		public static final int app_name_dvd = 2131361802;
		public static final int app_name_aux = 2131361795;
		public static final int app_name_cmmb = 2131361800;
		public static final int app_name_media = 2131361805;
		public static final int app_name_backcar = 2131361797;
		public static final int app_name_cdc = 2131361799;
		public static final int app_name_usb = 2131361809;
		public static final int app_name_sync = 2131361807;
		public static final int app_name_dvbt = 2131361801;
		
		public static final int car_default = 2131361813;

		private string() {}
    }
    
    public static final class attr {
		//滑块
		public static final int btnNormal = 2130837505;
		public static final int btnPressed = 2130837506;
		public static final int switchBackground = 2130837519;
		public static final int switchFrame = 2130837520;
		public static final int switchMask = 2130837521;
		
		public static final int selectedIndex = 2130837518;
	
		public static final int isHorizontal = 2130837517;

		private attr() {}
	}
	
    public static final class drawable {
		public static final int video_player = 2131034129;

		private drawable() {}
    }
    
    public static final class array {
		public static final int car_audio_setting_component_entries = 2130771968;
		public static final int car_audio_setting_component_values = 2130771969;

		private array() {}
    }
	
}
