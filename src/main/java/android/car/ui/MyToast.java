/*
 * Shows an inflated layout as a centred overlay window through WindowManager, which cannot take
 * focus or touches, and removes it after a timeout sent through a Handler. setLayout must be
 * called before show, which otherwise throws IllegalArgumentException. show adds the view on first
 * use or updates its parameters when already attached, and restarts the hide timer; a duration of
 * -1 keeps it until hide. Whether it is showing is judged by the view having a parent.
 */
package android.car.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 自定义悬浮窗Toast
 */
public class MyToast
{
    public static final int TOAST_TIME_LONG = 5000;
    public static final int TOAST_TIME_SHORT = 3000;
    protected static final int MSG_HIDE_TOAST = 1;
    protected Context mContext;
    protected Resources mResources;
    protected View mLayout;
    protected TextView mTextView;
    protected LayoutInflater mLayoutInflater;
    protected final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
    protected WindowManager mWindowManager;

    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper;
     * construct MyToast on a thread that has one.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_HIDE_TOAST:
                    hide();
                    break;
            }
        }
    };

    public MyToast(Context aContext) {
        mContext = aContext;
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        mResources = mContext.getResources();
        mLayoutInflater = LayoutInflater.from(mContext);

        mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window gets no input focus and passes touches through, and it keeps the screen on
        // while shown.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mLayoutParams.packageName = mContext.getPackageName();
        mLayoutParams.windowAnimations = UiHideApi.R.style.Animation_Toast;
        mLayoutParams.setTitle("mytoast");
        mLayoutParams.gravity = Gravity.CENTER;
    }

    public void setLayout(int aLayoutResId, int aTextId) {
        View layout = mLayoutInflater.inflate(aLayoutResId, null);
        setLayout(layout, aTextId);
    }

    /**
     * The current view is hidden first so it is not left attached. A null layout keeps the
     * previous one; an id of 0 picks the first TextView found by searching the layout.
     */
    public void setLayout(View aLayout, int aTextId) {
        if (isShow()) {
            hide();
        }
        if (aLayout != null) {
            mLayout = aLayout;
            if (aTextId != 0) {
                mTextView = (TextView) aLayout.findViewById(aTextId);
            } else {
                mTextView = findTextView(aLayout);
            }
        }
    }
    
    /**
     * Returns the live object; changes take effect at the next show, which passes it to addView or
     * updateViewLayout.
     */
    public WindowManager.LayoutParams getLayoutParams()
    {
    	return mLayoutParams;
    }

    public void setGravity(int aGravity) {
        mLayoutParams.gravity = aGravity;
    }

    /**
     * Margins follow WindowManager.LayoutParams, where they are fractions of the container size
     * rather than pixels.
     */
    public void setMargin(float aHorizontalMargin, float aVerticalMargin)
    {
        mLayoutParams.horizontalMargin = aHorizontalMargin;
        mLayoutParams.verticalMargin = aVerticalMargin;
    }

    /**
     * Depth-first in child order. A nested group with no TextView yields null and the search moves
     * on; any TextView subclass, such as a Button, also matches.
     */
    TextView findTextView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup) {
                    child = findTextView(child);
                }
                if (child instanceof TextView) {
                    return (TextView) child;
                }
            }
        }
        return null;
    }

    /**
     * Without a found text view the text is silently ignored.
     */
    public void setText(CharSequence aText) {
        if (mTextView != null) {
            mTextView.setText(aText);
        }
    }

    public void show(int aDuration) {
        if (mLayout == null) {
            throw new IllegalArgumentException("Layout has not init!");
        }

        if (mLayout.getParent() == null) {
            mWindowManager.addView(mLayout, mLayoutParams);
        } else {
            mWindowManager.updateViewLayout(mLayout, mLayoutParams);
        }
        // Clearing the pending hide restarts the timer: show(3000) and another show(3000) two
        // seconds later hide three seconds after the second call.
        mHandler.removeMessages(MSG_HIDE_TOAST);
        if (aDuration != -1) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, aDuration);
        }
    }

    /**
     * A stale hide message after an earlier hide does nothing, because removal only happens while
     * attached.
     */
    public void hide() {
        if (isShow()) {
            mWindowManager.removeView(mLayout);
        }
    }

    public boolean isShow() {
        return mLayout != null && mLayout.getParent() != null;
    }

}
