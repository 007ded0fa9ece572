/*
 * Draws text with a soft blurred shadow by rendering it twice in onDraw: first a pass with a
 * BlurMaskFilter and the text color temporarily switched to the shadow color, then a normal sharp
 * pass on top. The color switch writes TextView's private current-color field by reflection. The
 * blur pass runs only after setShadow has built the filter and setEnableShadow(true) has been
 * called.
 */
package android.car.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ShadowTextView extends TextView {
    static final String TAG = "ShadowTextView";
    /**
     * Handle to TextView's private color field; when it is null, setCurrColor does nothing and the
     * blurred pass keeps the normal text color.
     */
    Field mCurTextColorField;
    boolean mEnableFilter = false;
    /**
     * Built only by setShadow; while it is null, onDraw skips the blur pass even if the shadow is
     * enabled.
     */
    BlurMaskFilter mMaskFilter;
    BlurMaskFilter.Blur mBlurType;

    ColorStateList mShadowColorList;
    int mShadowColor = Color.TRANSPARENT;
    float mShadowSize = 0.0F;

    public ShadowTextView(Context context) {
        super(context);
        init();
    }

    public ShadowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShadowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Looks up the color field once per instance, and forces a software layer so the mask filter
     * takes effect.
     */
    private void init() {
        mCurTextColorField = getField("mCurTextColor");

        // BlurMaskFilter is only applied with software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (mCurTextColorField != null) {
            mCurTextColorField.setAccessible(true);
        }
    }

    /**
     * Only sets the flag; the change shows on the next draw.
     */
    public void setEnableShadow(boolean enable) {
        mEnableFilter = enable;
    }

    /**
     * shadowSize becomes the blur radius of a new BlurMaskFilter; the stored color is used only
     * during the blur pass.
     */
    public void setShadow(int shadowColor, float shadowSize, BlurMaskFilter.Blur blurType) {
        mShadowColor = shadowColor;
        mShadowSize = shadowSize;
        mBlurType = blurType;
        mMaskFilter = new BlurMaskFilter(mShadowSize, mBlurType);
    }

    /**
     * Returns null when TextView has no such field, after printing the stack trace.
     */
    private static Field getField(String fieldName) {
        Field field = null;

        try {
            field = TextView.class.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return field;
    }

    void setCurrColor(int color) {
        if(mCurTextColorField == null) {
            return;
        }
        try {
            mCurTextColorField.setInt(this, color);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mEnableFilter && mMaskFilter != null) {
            // Draw a blurred pass in the shadow color first, then restore the text color
            int currColor = getCurrentTextColor();
            setCurrColor(mShadowColor);

            TextPaint paint = getPaint();
            paint.setMaskFilter(mMaskFilter);
            super.onDraw(canvas);
            // The filter must be cleared before the final super.onDraw, or the visible text would
            // also be blurred.
            paint.setMaskFilter(null);

            setCurrColor(currColor);
        }
        // Runs in both cases: the text is drawn once without the shadow, or twice with it (for
        // example, a blurred black pass under sharp white text).
        super.onDraw(canvas);
    }
}
