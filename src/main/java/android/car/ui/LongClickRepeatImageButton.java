/*
 * ImageButton with the same press-and-hold behaviour: after mRepeatFirstDelay ms (500 by default)
 * and then every mRepeatDelay ms (250) it calls performLongClick until the finger lifts or the
 * gesture is cancelled. A release that followed any long click skips performClick. The optional
 * listener is told of down, up and cancel, and every touch event is consumed.
 */
package android.car.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * 长点击重复事件按钮
 */
public class LongClickRepeatImageButton extends ImageButton {

	static final String TAG = LongClickRepeatImageButton.class.getSimpleName();

	static final int LONG_REPEAT_FIRST_DELAY = 500;
	static final int LONG_REPEAT_DELAY = 250;

	private boolean mDiscardNextActionUp = false;

	private boolean mPerformedLongClick = false;

	private int mRepeatFirstDelay = LONG_REPEAT_FIRST_DELAY;
	private int mRepeatDelay = LONG_REPEAT_DELAY;

	private OnLongClickRepeatListener mRepeatListener;

	/**
	 * Each run posts the next one, so the loop continues until up or cancel removes it; a 900 ms
	 * hold gives long clicks at 500 and 750 ms.
	 */
	private Runnable mLongRepeatRunnable = new Runnable() {
		@Override
		public void run() {
			beforePerformLongClick();
			postDelayed(mLongRepeatRunnable, mRepeatDelay);
		}
	};

	public LongClickRepeatImageButton(Context context) {
		this(context, null);
	}

	public LongClickRepeatImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, UiHideApi.R.attr.imageButtonStyle);
	}

	public LongClickRepeatImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				setPressed(true);

				// Repeating is armed only when the view is long-clickable.
				if (isLongClickable()) {
					postDelayed(mLongRepeatRunnable, mRepeatFirstDelay);
				}

				if (mRepeatListener != null) {
					mRepeatListener.onTouchDown(this);
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				// Stopping the loop before anything else keeps a queued long click from firing
				// after release.
				removeCallbacks(mLongRepeatRunnable);
				setPressed(false);

				if (mDiscardNextActionUp) {
					mDiscardNextActionUp = false;
					mPerformedLongClick = false;

					if (mRepeatListener != null) {
						mRepeatListener.onTouchUp(this);
					}

					return true;
				}

				// A plain tap, released before the first delay, reaches here with no long click
				// and becomes a normal click.
				if (!mPerformedLongClick) {
					performClick();
				}

				if (mRepeatListener != null) {
					mRepeatListener.onTouchUp(this);
				}

				mPerformedLongClick = false;

				break;
			}

			// Moving does not end the press, so repeats continue wherever the finger goes.
			case MotionEvent.ACTION_MOVE: {
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				removeCallbacks(mLongRepeatRunnable);
				setPressed(false);

				if (mRepeatListener != null) {
					mRepeatListener.onTouchCancel(this);
				}

				if (mDiscardNextActionUp) {
					mDiscardNextActionUp = false;
					mPerformedLongClick = false;

					return true;
				}

				mPerformedLongClick = false;
			}

			default:
				break;
		}

		return true;
	}

	private void beforePerformLongClick() {
		performLongClick();
		mPerformedLongClick = true;
	}

	public int getRepeatFirstDelay() {
		return mRepeatFirstDelay;
	}

	public int getRepeatDelay() {
		return mRepeatDelay;
	}

	/**
	 * Values are milliseconds; the interval is reread on every repost, while the first delay takes
	 * effect from the next press.
	 */
	public void setRepeatDelay(int aRepeatGo, int aRepeatInterval) {
		mRepeatFirstDelay = aRepeatGo;
		mRepeatDelay = aRepeatInterval;
	}

	/**
	 * 设置重复事件
	 * 
	 * @param aListener
	 *            重复事件回调
	 */
	public void setRepeatListener(OnLongClickRepeatListener aListener) {
		mRepeatListener = aListener;
	}

}
