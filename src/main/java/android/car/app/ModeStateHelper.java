/*
 * Keeps a cached snapshot of the current source and of radio, local music, MP4, Bluetooth music
 * and DVD playback state, fed by key/value updates. init pulls the present values through the data
 * manager and routes them through onDataChange, the same entry used for live updates, so both
 * paths share one parser. Each accepted update mutates the matching state object in place and
 * notifies registered listeners with a StateType naming the group that changed. Listeners then
 * read the getters, which return those same live objects.
 */
package android.car.app;

import android.car.base.CarBaseManager2;
import android.car.base.CarDataManager;
import android.car.radio.RadioDefine;
import android.car.utils.CallbackHelper;
import android.car.utils.NumberUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

public class ModeStateHelper {
	private final static String TAG = "ModeStateHelper";

	public enum StateType {
		SourceChanged, RadioStateChanged, MusicId3Changed, MusicTimeChanged, MusicIndexChanged, MusicPlayingChanged, Mp4Id3Changed, Mp4TimeChanged, Mp4IndexChanged, Mp4PlayingChanged, BtMusicStateChanged, DvdStateChanged, DvdTimeChanged,
	}

	public interface OnStateChangedListener {
		void onStateChanged(StateType type);
	}

	/**
	 * Returns a fresh array on each call, so callers may modify it. The video keys appear here
	 * although init reads none of them, so DVD state fills only from later updates.
	 */
	public static String[] getFilterKeys() {
		String[] keys = { "state.app.cur_source", "data.radio.composite_main_freq",
				"state.radio.curr_select_pos", "state.radio.curr_freq_range", "media.id3",
				"media.index", "media.time", "media.is_playing",
				"state.mp4.id3", "state.mp4.index", "state.mp4.time",
				"state.mp4.is_playing", "state.bt.avrcp_info", "state.video.disc_type",
				"state.video.curr_dir", "state.video.file_count", "state.video.curr_file",
				"state.video.title_info", "state.video.curr_play_time", "state.video.total_time" };
		return keys;
	}

	private final CarBaseManager2 mManager;
	private final CarDataManager mDataManager;

	/**
	 * Set once by init from the manager and then by state.app.cur_source updates; it stays 0 until
	 * init runs.
	 */
	private int mCurrSource = 0;

	private final RadioState mRadioState = new RadioState();
	private final MusicState mMusicState = new MusicState();
	private final Mp4State mMp4State = new Mp4State();
	private final BtMusicState mBtMusicState = new BtMusicState();
	private final DvdState mDvdState = new DvdState();

	private final CallbackHelper<OnStateChangedListener> mCallbackHelper = new CallbackHelper<OnStateChangedListener>();

	/**
	 * Fetches the data manager once; init must be called afterwards, since until then every state
	 * holds its defaults.
	 */
	public ModeStateHelper(CarBaseManager2 manager) {
		mManager = manager;
		mDataManager = manager.getDataManager();
	}

	/**
	 * Listeners registered before init are notified for each loaded key whose value has the
	 * expected type, even when it equals the default.
	 */
	public void init() {
		initBase();
		initRadio();
		initMedia();
		initMp4();
		initBt();
		initDvd();
	}

	private void initBase() {
		// Unlike onDataChange, this sets the source without notifying listeners.
		mCurrSource = mManager.getCurrentSource();
	}

	private void initRadio() {
		// A missing int reads as 0 and still notifies. If getBundle returns null, the instanceof
		// check in onDataChange drops it, leaving that state untouched and unnotified.
		onDataChange("data.radio.composite_main_freq",
				mDataManager.getInt("data.radio.composite_main_freq", 0));
		onDataChange("state.radio.curr_freq_range",
				mDataManager.getBundle("state.radio.curr_freq_range"));
		onDataChange("state.radio.curr_select_pos",
				mDataManager.getInt("state.radio.curr_select_pos", 0));
	}

	private void initMedia() {
		onDataChange("media.id3", mDataManager.getBundle("media.id3"));
		onDataChange("media.index", mDataManager.getBundle("media.index"));
		onDataChange("media.time", mDataManager.getBundle("media.time"));
		onDataChange("media.is_playing", mDataManager.getInt("media.is_playing", 0));
	}

	private void initMp4() {
		onDataChange("state.mp4.id3", mDataManager.getBundle("state.mp4.id3"));
		onDataChange("state.mp4.index", mDataManager.getBundle("state.mp4.index"));
		onDataChange("state.mp4.time", mDataManager.getBundle("state.mp4.time"));
		onDataChange("state.mp4.is_playing", mDataManager.getInt("state.mp4.is_playing", 0));
	}

	private void initBt() {
		onDataChange("state.bt.avrcp_info", mDataManager.getStringArray("state.bt.avrcp_info"));
	}

	/**
	 * DVD state is left at its zero defaults here and changes only when state.video updates
	 * arrive.
	 */
	private void initDvd() {
	}

	/**
	 * Each case accepts only the value type it expects; a wrong type, a null value or an unknown
	 * key changes nothing and sends no notification. Accepted values notify even when unchanged.
	 */
	public void onDataChange(String key, Object value) {
		if (TextUtils.isEmpty(key)) {
			return;
		}

		switch (key) {
		case "state.app.cur_source":
			if (value instanceof Integer) {
				mCurrSource = (Integer) value;
				notifyChanged(StateType.SourceChanged);
			}
			break;
		case "data.radio.composite_main_freq":
			if (value instanceof Integer) {
				// The shared FreqInfo is decoded in place, so a RadioState already handed out by
				// getRadioState reflects the new frequency at once.
				RadioDefine.FreqInfo freq = mRadioState.mainFreq;
				freq.fromInt((Integer) value);
				notifyChanged(StateType.RadioStateChanged);
			}
			break;
		case "state.radio.curr_freq_range":
			if (value instanceof Bundle) {
				RadioDefine.FreqRange fr = mRadioState.range;
				fr.fromBundle((Bundle) value);
				notifyChanged(StateType.RadioStateChanged);
			}
			break;
		case "state.radio.curr_select_pos":
			if (value instanceof Integer) {
				mRadioState.selectPos = (Integer) value;
				notifyChanged(StateType.RadioStateChanged);
			}
			break;
		case "media.is_playing":
			if (value instanceof Integer) {
				// Only exactly 1 counts as playing; 0, 2 or any other value sets false.
				mMusicState.isPlaying = (Integer) value == 1;
				notifyChanged(StateType.MusicPlayingChanged);
			}
			break;
		case "media.time":
			if (value instanceof Bundle) {
				Bundle bd = (Bundle) value;
				// Bundle.getInt returns 0 for an absent key, so a bundle missing "total" resets
				// the total to 0.
				mMusicState.currTime = bd.getInt("curr");
				mMusicState.totalTime = bd.getInt("total");
				notifyChanged(StateType.MusicTimeChanged);
			}
			break;
		case "media.index":
			if (value instanceof Bundle) {
				Bundle bd = (Bundle) value;
				mMusicState.curr = bd.getInt("curr");
				mMusicState.total = bd.getInt("total");
				notifyChanged(StateType.MusicIndexChanged);
			}
			break;
		case "media.id3":
			if (value instanceof Bundle) {
				Bundle bd = (Bundle) value;
				// Absent strings come back null and overwrite any earlier values.
				mMusicState.file = bd.getString("file");
				mMusicState.title = bd.getString("title");
				mMusicState.artist = bd.getString("artist");
				mMusicState.album = bd.getString("album");
				notifyChanged(StateType.MusicId3Changed);
			}
			break;
		case "state.mp4.is_playing":
			if (value instanceof Integer) {
				mMp4State.isPlaying = (Integer) value == 1;
				notifyChanged(StateType.Mp4PlayingChanged);
			}
			break;
		case "state.mp4.index":
			if (value instanceof Bundle) {
				Bundle bd = (Bundle) value;
				mMp4State.curr = bd.getInt("curr");
				mMp4State.total = bd.getInt("total");
				notifyChanged(StateType.Mp4IndexChanged);
			}
			break;
		case "state.mp4.time":
			if (value instanceof Bundle) {
				Bundle bd = (Bundle) value;
				mMp4State.currTime = bd.getInt("curr");
				mMp4State.totalTime = bd.getInt("total");
				notifyChanged(StateType.Mp4TimeChanged);
			}
			break;
		case "state.mp4.id3":
			if (value instanceof Bundle) {
				Bundle bd = (Bundle) value;
				mMp4State.file = bd.getString("file");
				mMp4State.title = bd.getString("title");
				mMp4State.artist = bd.getString("artist");
				mMp4State.album = bd.getString("album");
				notifyChanged(StateType.Mp4Id3Changed);
			}
			break;
		case "state.bt.avrcp_info":
			String[] avrcp = value instanceof String[] ? (String[]) value : null;
			// At least two entries are needed: index 0 is taken as the title and index 1 as the
			// artist, and extra entries are ignored. A shorter array keeps the old values and
			// sends no notification.
			if (avrcp != null && avrcp.length >= 2) {
				mBtMusicState.title = avrcp[0];
				mBtMusicState.artist = avrcp[1];
				notifyChanged(StateType.BtMusicStateChanged);
			}
			break;
		// Disc type, file count, file index and title info all report DvdStateChanged. A listener
		// cannot tell which of them changed and should reread the whole DvdState.
		case "state.video.disc_type":
			if (value instanceof Integer) {
				mDvdState.discType = (Integer) value ;
				notifyChanged(StateType.DvdStateChanged);
			}
			break;
		case "state.video.file_count":
			if (value instanceof Integer) {
				mDvdState.fileCount = (Integer) value ;
				notifyChanged(StateType.DvdStateChanged);
			}
			break;
		case "state.video.curr_file":
			if (value instanceof Integer) {
				mDvdState.fileCurr = (Integer) value ;
				notifyChanged(StateType.DvdStateChanged);
			}
			break;
		case "state.video.title_info":
			if (value instanceof Integer) {
				// High word holds the title count, low word the current title.
				int v = (Integer) value ;
				mDvdState.titleTotal = NumberUtils.getHighWord(v) ;
				mDvdState.titleCurr = NumberUtils.getLowWord(v) ;
				notifyChanged(StateType.DvdStateChanged);
			}
			break;
		// Play times report the separate DvdTimeChanged, so time ticks can be handled apart from
		// the rest of the DVD state.
		case "state.video.curr_play_time":
			if (value instanceof Integer) {
				mDvdState.currTime = (Integer) value;
				notifyChanged(StateType.DvdTimeChanged);
			}
			break;
		case "state.video.total_time":
			if (value instanceof Integer) {
				mDvdState.totalTime = (Integer) value;
				notifyChanged(StateType.DvdTimeChanged);
			}
			break;
		}
	}

	/**
	 * Skips building the callback when no listener is registered.
	 */
	private void notifyChanged(StateType type) {
		if (mCallbackHelper.isEmpty()) {
			return;
		}

		mCallbackHelper.callback((listener) -> {
			listener.onStateChanged(type);
		});

	}

	public void registerListener(OnStateChangedListener listener) {
		mCallbackHelper.registerCallback(listener, null);
	}

	public void registerListener(OnStateChangedListener listener, Handler handler) {
		mCallbackHelper.registerCallback(listener, handler);
	}

	public void unregisterListener(OnStateChangedListener listener) {
		mCallbackHelper.unregisterCallback(listener);
	}

	public int getCurrSource() {
		return mCurrSource;
	}

	/**
	 * Returns the live object, not a copy. onDataChange keeps writing its fields, so readers
	 * should copy what they need when notified.
	 */
	public RadioState getRadioState() {
		return mRadioState;
	}

	public MusicState getMusicState() {
		return mMusicState;
	}

	public Mp4State getMp4State() {
		return mMp4State;
	}

	public BtMusicState getBtMusicState() {
		return mBtMusicState;
	}
	
	public DvdState getDvdState() {
		return mDvdState ;
	}

	/**
	 * mainFreq and range are fixed instances updated in place and never replaced.
	 */
	public static class RadioState {
		public final RadioDefine.FreqInfo mainFreq = new RadioDefine.FreqInfo();
		public final RadioDefine.FreqRange range = new RadioDefine.FreqRange();
		public int selectPos = 0;
	}

	/**
	 * The string fields stay null until the first id3 bundle arrives; the counters start at 0.
	 */
	public static class MusicState {
		public boolean isPlaying = false;
		public int currTime = 0;
		public int totalTime = 0;
		public int curr = 0;
		public int total = 0;

		public String file;
		public String title;
		public String artist;
		public String album;
	}

	public static class BtMusicState {
		public String title;
		public String artist;
	}

	public static class Mp4State {
		public boolean isPlaying = false;
		public int currTime = 0;
		public int totalTime = 0;
		public int curr = 0;
		public int total = 0;

		public String file;
		public String title;
		public String artist;
		public String album;
	}
	
	/**
	 * All fields start at 0 and are set only by state.video updates; titleTotal and titleCurr come
	 * from splitting one packed int.
	 */
	public static class DvdState {
		public int discType ;
		public int fileCount ; 
		public int fileCurr ; 
		public int titleTotal ; 
		public int titleCurr ; 
		public int currTime ;
		public int totalTime ; 
	}
}
