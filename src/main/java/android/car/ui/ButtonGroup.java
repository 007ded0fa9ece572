/*
 * Shows one child of a frame layout at a time, chosen by index, with the starting index read from
 * the selectedIndex attribute.
 */
package android.car.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ButtonGroup extends FrameLayout {
    int mSelectedIndex = 0;
    boolean mIsInit = false;

    public ButtonGroup(Context context) {
        super(context);
    }

    public ButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonGroup, defStyle, 0);
        this.mSelectedIndex = a.getInt(R.styleable.ButtonGroup_selectedIndex, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // Before mIsInit is set, the equality check is skipped, so the attribute's index is
        // applied to the freshly inflated children even though it matches the stored value.
        setSelectedIndex(this.mSelectedIndex);
        super.onFinishInflate();
        this.mIsInit = true;
    }

    public void setSelectedIndex(int index) {
        if (!this.mIsInit || index != this.mSelectedIndex) {
            this.mSelectedIndex = index;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                // 0 is VISIBLE and 4 is INVISIBLE, so hidden children keep their layout space; an
                // index outside the child range hides them all.
                getChildAt(i).setVisibility(i == index ? 0 : 4);
            }
        }
    }
}
