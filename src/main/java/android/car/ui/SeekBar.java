package android.car.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A SeekBar that reports progress changes and tracking start/stop to an
 * attached {@link OnSeekBarChangeListener}.
 */
public class SeekBar extends AbsSeekBar {

	/**
	 * A callback that notifies clients when the progress level has been
	 * changed or when touch tracking starts or stops.
	 */
	public interface OnSeekBarChangeListener {

		/**
		 * 开始拖动
		 */
		public void onStartTrackingTouch(SeekBar seekBar);

		/**
		 * 停止拖动
		 */
		public void onStopTrackingTouch(SeekBar seekBar);

		/**
		 * Notification that the progress level has changed.
		 * 
		 * @param seekBar
		 *            The SeekBar whose progress has changed
		 * @param progress
		 *            The current progress level
		 * @param fromUser
		 *            True if the progress change was initiated by the user.
		 */
		void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

	}

	/**
	 * Only one listener is held. Setting another replaces it, and null removes it.
	 */
	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	public SeekBar(Context context) {
		this(context, null);
	}

	public SeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, UiHideApi.R.attr.seekBarStyle);
	}

	public SeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The base class updates first, so the listener reads the new state. The listener is given
	 * getProgress(), not scale.
	 */
	@Override
	void onProgressRefresh(float scale, boolean fromUser) {
		super.onProgressRefresh(scale, fromUser);

		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onProgressChanged(this, getProgress(),
					fromUser);
		}
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mOnSeekBarChangeListener = listener;
	}

	@Override
	void onStartTrackingTouch() {
		// The base class handles the drag start before the listener is told.
		super.onStartTrackingTouch();

		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStartTrackingTouch(this);
		}
	}

	@Override
	void onStopTrackingTouch() {
		// The base class handles the drag end before the listener is told.
		super.onStopTrackingTouch();

		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStopTrackingTouch(this);
		}
	}

}
