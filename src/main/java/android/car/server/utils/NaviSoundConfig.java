/*
 * Sends navigation-sound settings to the audio system as "name=value" parameter strings through
 * AudioSystemPatch. Mode, navigation pid and navigation uid keep the last value sent in static
 * fields. Repeated identical calls for these are skipped unless the caller forces a resend. The
 * other settings are sent on every call, and a failing send is caught and printed.
 */
package android.car.server.utils;

import android.car.system_patch.AudioSystemPatch;

public class NaviSoundConfig {
    static final String TAG = "Car-NaviSoundConfig";
    public static final int NAVI_SOUND_MODE_OFF = 0;	// 立即切到导航播报
	public static final int NAVI_SOUND_MODE_SWITCH = 1; // 无缝切换导航播报
	public static final int NAVI_SOUND_MODE_MIX = 2; 	// 乱发导航播报
	public static final String PARAM_CAR_PREFIX = "car_";
	public static final String PARAM_CAR_SET_MODE = PARAM_CAR_PREFIX + "set_mode"; 	// 导航播报声音状 设置导航播报模式：0-立即切换，1-无缝连接，2-乱发
	public static final String PARAM_CAR_ADD_NAVI_PID = PARAM_CAR_PREFIX + "add_navi_pid"; 		// 导航播报PPlayer的pid
	public static final String PARAM_CAR_ADD_NAVI_UID = PARAM_CAR_PREFIX + "add_navi_uid"; 		// 导航播报PPlayer的uid
	public static final String PARAM_CAR_REMOVE_NAVI_PID = PARAM_CAR_PREFIX + "remove_navi_pid"; // 导航PPlayer的pid
	public static final String PARAM_CAR_REMOVE_NAVI_UID = PARAM_CAR_PREFIX + "remove_navi_uid"; // 导航PPlayer的uid
	public static final String PARAM_CAR_SET_SWITCH_VOL = PARAM_CAR_PREFIX + "set_switch_vol"; // 无缝切换时对非导航音量降调(1.0-不降音，0.3-降低0.7)
	public static final String PARAM_CAR_SET_MIX_VOL = PARAM_CAR_PREFIX + "set_mix_vol"; 		// 乱发时对非导航的音量降调(1.0-不降音，0.3-降低0.7)
	public static final String PARAM_CAR_NAVI_APP_CHANGED = PARAM_CAR_PREFIX + "navi_app_changed"; // 包名改变
	public static final String PARAM_CAR_SET_BT_HFP_ON = PARAM_CAR_PREFIX + "bt_hfp_on"; 		// 通知AF bt hfp状
	public static final String PARAM_CAR_SET_PHONE_ON = PARAM_CAR_PREFIX + "phone_on"; 			// 通知AF 行车电话状态
	/**
	 * -1 means nothing has been sent yet, so the first call with any other value always goes
	 * through.
	 */
	private static int mLastSetSoundMode = -1;
	private static int mLastSetNaviPid = -1;
	private static int mLastSetNaviUid = -1;

	private static void setNaviSoundConfigEx(String name, String value) {
		try {
			// Example: setSoundMode(1, false) on a fresh state sends "car_set_mode=1".
			AudioSystemPatch.setParameters(name + "=" + value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void setSoundMode(int mode, boolean notSameCheck) {
		// notSameCheck true forces a resend even when the mode equals the last one sent.
		if (notSameCheck || mLastSetSoundMode != mode) {
			mLastSetSoundMode = mode;
			setNaviSoundConfigEx(PARAM_CAR_SET_MODE, String.valueOf(mode));
		}
	}

	public static void setNaviPid(int pid, boolean notSameCheck) {
		if (notSameCheck || mLastSetNaviPid != pid) {
			mLastSetNaviPid = pid;
			setNaviSoundConfigEx(PARAM_CAR_ADD_NAVI_PID, String.valueOf(pid));
		}
	}

	public static void setNaviUid(int uid, boolean notSameCheck) {
		if (notSameCheck || mLastSetNaviUid != uid) {
			mLastSetNaviUid = uid;
			setNaviSoundConfigEx(PARAM_CAR_ADD_NAVI_UID, String.valueOf(uid));
		}
	}

	/**
	 * Shares mLastSetNaviPid with setNaviPid, so a pid already sent through either method is not
	 * sent again here.
	 */
	public static void addNaviPid(int pid) {
		if (mLastSetNaviPid == pid) {
			return;
		}
		mLastSetNaviPid = pid;
		setNaviSoundConfigEx(PARAM_CAR_ADD_NAVI_PID, String.valueOf(pid));
	}
	
	public static void removeNaviPid(int pid) {
		// Only the pid last added is removed. The cache then drops to 0, so a later add of that
		// same pid is sent again.
		if (mLastSetNaviPid != pid) {
			return;
		}
		mLastSetNaviPid = 0;
		setNaviSoundConfigEx(PARAM_CAR_REMOVE_NAVI_PID, String.valueOf(pid));
	}

	public static void setSwitchModeDebuff(float debuff) {
		setNaviSoundConfigEx(PARAM_CAR_SET_SWITCH_VOL, String.valueOf(debuff));
	}

	// Maps level around 5 to a mix factor clamped to [0.05, 1.0]
	public static void setNaviMixLevel(int level) {
		// Steps are 0.1 per level above 5 and 0.09 per level below. Level 5 gives 0.5, 7 gives 0.7
		// and 12 is clamped to 1.0; level 3 gives 0.32, and 0 or any negative level ends at 0.05.
		float mixDebuff = 0.5f;
		if (level >= 5)
		{
			mixDebuff += 0.1f * (level - 5);
		}
		else {
			mixDebuff -= 0.09f * (5 - level);
		}
		if (mixDebuff < 0.05f) {
			mixDebuff = 0.05f;
		} else if (mixDebuff > 1) {
			mixDebuff = 1f;
		}
		setMixModeDebuff(mixDebuff);
	}

	public static void setMixModeDebuff(float debuff) {
		setNaviSoundConfigEx(PARAM_CAR_SET_MIX_VOL, String.valueOf(debuff));
	}

	public static void setNaviAppChanged() {
		// Always sends value "1" with no caching, so every call reaches the audio system.
		setNaviSoundConfigEx(PARAM_CAR_NAVI_APP_CHANGED, "1");
	}

	public static void setBtHfpOn(boolean on) {
		setNaviSoundConfigEx(PARAM_CAR_SET_BT_HFP_ON, on ? "1" : "0");
	}

	public static void setPhoneOn(boolean on) {
		setNaviSoundConfigEx(PARAM_CAR_SET_PHONE_ON, on ? "1" : "0");
	}
}
