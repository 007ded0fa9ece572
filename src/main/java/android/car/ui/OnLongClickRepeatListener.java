package android.car.ui;

import android.view.View;

/**
 * 长点击事件
 */
public interface OnLongClickRepeatListener {
	/**
	 * 下键
	 *
	 * @param aButton 控件本身
	 */
	public void onTouchDown(View aButton);

	/**
	 * 放键
	 *
	 * @param aButton 控件本身
	 */
	public void onTouchUp(View aButton);

	/**
	 * 取消放键
	 *
	 * @param aButton 控件本身
	 */
	public void onTouchCancel(View aButton);

}
