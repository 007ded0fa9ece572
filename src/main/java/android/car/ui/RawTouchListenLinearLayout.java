/*
 * LinearLayout that hands each touch event reaching it, its children's included, to an optional
 * listener and then dispatches it normally. The listener only observes: its result is discarded
 * and has no effect on dispatch.
 */
package android.car.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class RawTouchListenLinearLayout extends LinearLayout implements RawTouchListen {

    View.OnTouchListener mRawTouchListener;

    public RawTouchListenLinearLayout(Context context) {
        super(context);
    }

    public RawTouchListenLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RawTouchListenLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Making the layout clickable lets it take the down event, so the rest of the gesture still
     * arrives when no child claims it; clearing the listener does not undo this.
     */
    @Override
    public void setRawTouchListener(View.OnTouchListener aListener) {
        mRawTouchListener = aListener;
        if (aListener != null) {
            this.setClickable(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) { 
    	if(mRawTouchListener != null)
        {    		
    		// Called before normal dispatch, so this sees the event even if a child then consumes
    		// it.
    		mRawTouchListener.onTouch(this, ev);    		
        }
        return super.dispatchTouchEvent(ev);
    }
}
