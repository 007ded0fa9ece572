/*
 * Draws a draggable thumb over the progress drawable of its ProgressBar parent, and turns touch
 * drags, taps and D-pad keys into progress changes along a horizontal or vertical track. Size
 * changes (onSizeChanged) and progress changes (onProgressRefresh) both place the thumb through
 * setThumbPos, which maps progress/max onto the track length. onDraw then shifts the canvas by the
 * padding minus mThumbOffset, so the thumb's centre sits on that point. Touch handling runs
 * onStartTrackingTouch, trackTouchEvent and onStopTrackingTouch, which share mIsDragging to tell a
 * drag from a tap. mIsHorizontal picks the axis that every calculation uses.
 */
package android.car.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class AbsSeekBar extends ProgressBar {
    private static final int NO_ALPHA = 255;

    /**
     * Added to the computed progress only when a touch lands inside the padded track; see
     * trackTouchEvent.
     */
    float mTouchProgressOffset;
    /**
     * When false, onTouchEvent ignores all touches and returns false; keys still work while the
     * view is enabled.
     */
    boolean mIsUserSeekable;
    protected boolean mIsHorizontal;
    /**
     * Fraction of full alpha given to the progress drawable while the view is disabled.
     */
    private float mDisabledAlpha;
    private Drawable mThumb;
    /**
     * Stored as a non-negative value; setMax may replace it so that the full range takes about 20
     * key presses at most.
     */
    private int mKeyProgressIncrement;
    /**
     * By default half the thumb's length along the track. It widens the travel in setThumbPos, and
     * onDraw shifts the canvas back by it, so the thumb can reach both ends centred on them.
     */
    private int mThumbOffset;
    /**
     * Distance in pixels that a move must exceed before a touch that began inside a scrolling
     * container starts a drag.
     */
    private int mScaledTouchSlop;
    /**
     * Position along the track axis of a down event inside a scrolling container, compared against
     * later moves.
     */
    private float mTouchDownPos;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    private boolean mIsDragging;

    /**
     * Sets only the same defaults as the other constructors; no thumb, touch slop or disabled
     * alpha is read here.
     */
    public AbsSeekBar(Context context) {
        super(context);
        mIsUserSeekable = true;
        mKeyProgressIncrement = 1;
        mIsHorizontal = true;
    }

    public AbsSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsUserSeekable = true;
        mKeyProgressIncrement = 1;
        mIsHorizontal = true;
    }

    public AbsSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mIsUserSeekable = true;
        mKeyProgressIncrement = 1;
        mIsHorizontal = true;
        // Orientation comes from this package's SeekBar styleable, while thumb, thumb offset and
        // disabled alpha come from UiHideApi styleables.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBar, defStyleAttr, 0);
        mIsHorizontal = a.getBoolean(R.styleable.SeekBar_isHorizontal, true);
        a.recycle();
        TypedArray seekBarAttrs = context.obtainStyledAttributes(attrs, UiHideApi.R.styleable.SeekBar,
                defStyleAttr, 0);
        // setThumb has to run first: it sets mThumbOffset to half the thumb length, and the next
        // call passes that value as the default, so an explicit thumbOffset attribute overrides
        // it.
        setThumb(seekBarAttrs.getDrawable(UiHideApi.R.styleable.SeekBar_thumb));
        setThumbOffset(seekBarAttrs.getDimensionPixelOffset(UiHideApi.R.styleable.SeekBar_thumbOffset,
                getThumbOffset()));
        seekBarAttrs.recycle();
        TypedArray themeAttrs = context.obtainStyledAttributes(attrs, UiHideApi.R.styleable.Theme, 0, 0);
        // Defaults to 0.5 when the theme supplies no disabledAlpha.
        mDisabledAlpha = themeAttrs.getFloat(UiHideApi.R.styleable.Theme_disabledAlpha, 0.5f);
        themeAttrs.recycle();
        // ViewConfiguration scales the touch slop for the screen density.
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Swaps the thumb drawable and registers this view as its callback, so the drawable's
     * invalidations reach the view. needUpdate is true only when a different thumb was already
     * set. In that case a new thumb with another intrinsic size forces a relayout, and the thumb
     * is placed and given the current state at once. The size comparison needs mThumb to still
     * hold the old thumb, so the assignment comes after it. Passing null leaves mThumbOffset
     * unchanged.
     */
    public void setThumb(Drawable thumb) {
        boolean needUpdate;
        int maxHeight;
        if (this.mThumb != null && thumb != this.mThumb) {
            this.mThumb.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }
        if (thumb != null) {
            thumb.setCallback(this);
            if (this.mIsHorizontal) {
                // Despite its name, the variable holds the thumb's length along the track: its
                // width when horizontal, its height when vertical. A 24 px wide thumb gives an
                // offset of 12.
                maxHeight = thumb.getIntrinsicWidth();
            } else {
                maxHeight = thumb.getIntrinsicHeight();
            }
            this.mThumbOffset = maxHeight / 2;
            if (needUpdate && (thumb.getIntrinsicWidth() != this.mThumb.getIntrinsicWidth()
                    || thumb.getIntrinsicHeight() != this.mThumb.getIntrinsicHeight())) {
                requestLayout();
            }
        }
        this.mThumb = thumb;
        invalidate();
        if (needUpdate) {
            updateThumbPos(getWidth(), getHeight());
            if (thumb != null && thumb.isStateful()) {
                thumb.setState(getDrawableState());
            }
        }
    }

    public int getThumbOffset() {
        return this.mThumbOffset;
    }

    public void setThumbOffset(int thumbOffset) {
        this.mThumbOffset = thumbOffset;
        invalidate();
    }

    /**
     * Negative values are flipped, so -5 becomes 5.
     */
    public void setKeyProgressIncrement(int increment) {
        this.mKeyProgressIncrement = increment < 0 ? -increment : increment;
    }

    public int getKeyProgressIncrement() {
        return this.mKeyProgressIncrement;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // After the new max is stored, an increment of 0, or one needing more than 20 presses, is
        // replaced by max/20 rounded and at least 1. With increment 1, max 1000 gives 1000 > 20,
        // so the increment becomes 50; max 10 keeps 1.
        if (this.mKeyProgressIncrement == 0 || getMax() / this.mKeyProgressIncrement > 20) {
            setKeyProgressIncrement(Math.max(1, Math.round(getMax() / 20.0f)));
        }
    }

    @Override // android.view.View
    protected boolean verifyDrawable(Drawable who) {
        // Accepts the thumb as well as the drawables the parent accepts, so thumb invalidations
        // redraw this view.
        return who == this.mThumb || super.verifyDrawable(who);
    }

    @Override // android.view.View
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable thumb = this.mThumb;
        if (thumb != null) {
            thumb.jumpToCurrentState();
        }
    }

    @Override // android.view.View
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            // Full alpha while enabled; while disabled, 255 times mDisabledAlpha truncated, so 0.5
            // gives 127.
            int i = 255;
            if (!isEnabled()) {
                i = (int) (255.0f * this.mDisabledAlpha);
            }
            progressDrawable.setAlpha(i);
        }
        Drawable thumb = this.mThumb;
        if (thumb != null && thumb.isStateful()) {
            thumb.setState(getDrawableState());
        }
    }

    @Override
    void onProgressRefresh(float scale, boolean fromUser) {
        super.onProgressRefresh(scale, fromUser);
        Drawable thumb = this.mThumb;
        if (thumb != null) {
            // Integer.MIN_VALUE tells setThumbPos to keep the thumb's cross-axis bounds and move
            // it only along the track.
            setThumbPos(this.mIsHorizontal ? getWidth() : getHeight(), thumb, scale, Integer.MIN_VALUE);
            invalidate();
        }
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // updateThumbPos, called here and from setThumb, is where the thumb's cross-axis position
        // is computed.
        updateThumbPos(w, h);
    }

    /**
     * Sizes the progress drawable and places the thumb for a view of w by h. trackHeight is the
     * thumb's thickness across the track. maxBarWidth is the padded cross-axis space, capped by
     * mMaxHeight when horizontal or mMaxWidth when vertical.
     */
    private void updateThumbPos(int w, int h) {
        Drawable bar = getCurrentDrawable();
        Drawable thumb = this.mThumb;
        int trackHeight = thumb == null ? 0 : this.mIsHorizontal ? thumb.getIntrinsicHeight() : thumb.getIntrinsicWidth();
        int maxBarWidth = this.mIsHorizontal ? Math.min(this.mMaxHeight, ((h - getPaddingTop()) - getPaddingBottom()) - 0) : Math.min(this.mMaxWidth, ((w - getPaddingLeft()) - getPaddingRight()) - 0);
        // Progress as a fraction of max, and 0 when max is not positive; progress 30 of max 120
        // gives 0.25.
        float scale = getMax() > 0 ? (float) getProgress() / getMax() : 0.0f;
        // When the thumb is thicker than the space, the thumb sits at cross offset 0 and the bar is
        // inset by half the excess on each side. A 40 px thumb in 30 px gives an inset of 5.
        if (trackHeight > maxBarWidth) {
            if (thumb != null) {
                setThumbPos(this.mIsHorizontal ? w : h, thumb, scale, 0);
            }
            int j = (trackHeight - maxBarWidth) / 2;
            if (bar != null) {
                if (this.mIsHorizontal) {
                    bar.setBounds(0, j, ((w - getPaddingRight()) - getPaddingLeft()) - 0, (((h - getPaddingBottom()) - j) - getPaddingTop()) - 0);
                    return;
                } else {
                    bar.setBounds(j, 0, (((w - getPaddingRight()) - j) - getPaddingLeft()) - 0, ((h - getPaddingBottom()) - getPaddingTop()) - 0);
                    return;
                }
            }
            return;
        }
        if (bar != null) {
            bar.setBounds(0, 0, ((w - getPaddingRight()) - getPaddingLeft()) - 0, ((h - getPaddingBottom()) - getPaddingTop()) - 0);
        }
        // Otherwise the thumb is centred across the space: a 30 px space and a 20 px thumb give an
        // offset of 5.
        int i = (maxBarWidth - trackHeight) / 2;
        if (thumb != null) {
            setThumbPos(this.mIsHorizontal ? w : h, thumb, scale, i);
        }
    }

    /**
     * w is the view's length along the track. Travel is the padded length minus the thumb length
     * plus twice mThumbOffset, which equals the padded length with the default offset. Example:
     * width 220, padding 10 on each side, 20 px thumb and offset 10 give available 200 and travel
     * 200. Scale 0.5 then puts the thumb's left edge at 100, and onDraw's shift of 10 centres the
     * thumb on 100.
     */
    private void setThumbPos(int w, Drawable thumb, float scale, int offset) {
        int available = this.mIsHorizontal ? (w - getPaddingLeft()) - getPaddingRight() : (w - getPaddingTop()) - getPaddingBottom();
        int thumbWidth = thumb.getIntrinsicWidth();
        int thumbHeight = thumb.getIntrinsicHeight();
        int thumbTravel = (available - (this.mIsHorizontal ? thumbWidth : thumbHeight)) + (this.mThumbOffset * 2);
        // Vertical bars invert the scale so progress 0 sits at the bottom: travel 200 and scale
        // 0.25 give a top of 150.
        int thumbPos = this.mIsHorizontal ? (int) (thumbTravel * scale) : (int) (thumbTravel * (1.0f - scale));
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (offset == Integer.MIN_VALUE) {
            Rect oldBounds = thumb.getBounds();
            left = oldBounds.left;
            top = oldBounds.top;
            right = oldBounds.right;
            bottom = oldBounds.bottom;
        } else if (this.mIsHorizontal) {
            top = offset;
            bottom = offset + thumbHeight;
        } else {
            left = offset;
            right = offset + thumbWidth;
        }
        if (this.mIsHorizontal) {
            thumb.setBounds(thumbPos, top, thumbPos + thumbWidth, bottom);
        } else {
            thumb.setBounds(left, thumbPos, right, thumbPos + thumbHeight);
        }
    }

    @Override // android.view.View
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the parent's content so the thumb lies above the progress; save and restore
        // keep the translation from leaking into later drawing.
        if (this.mThumb != null) {
            canvas.save();
            if (this.mIsHorizontal) {
                // Moving back by mThumbOffset cancels the extra travel added in setThumbPos, so at
                // scale 0 the thumb's centre lands on the padding edge.
                canvas.translate(getPaddingLeft() - this.mThumbOffset, getPaddingTop());
            } else {
                canvas.translate(getPaddingLeft(), getPaddingTop() - this.mThumbOffset);
            }
            this.mThumb.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * On each axis, the content size is the larger of the thumb and the progress drawable's
     * intrinsic size clamped to the min/max limits. With no progress drawable the content size is
     * 0, even when a thumb exists. Padding is added before the size is resolved against the
     * measure specs.
     */
    @Override // android.view.View
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw;
        int dh;
        Drawable d = getCurrentDrawable();
        Drawable thumb = this.mThumb;
        int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        if (d != null) {
            dw = Math.max(thumbWidth, Math.max(this.mMinWidth, Math.min(this.mMaxWidth, d.getIntrinsicWidth())));
            dh = Math.max(thumbHeight, Math.max(this.mMinHeight, Math.min(this.mMaxHeight, d.getIntrinsicHeight())));
        } else {
            dw = 0;
            dh = 0;
        }
        setMeasuredDimension(resolveSizeAndState(dw + getPaddingLeft() + getPaddingRight(), widthMeasureSpec, 0), resolveSizeAndState(dh + getPaddingTop() + getPaddingBottom(), heightMeasureSpec, 0));
    }

    /**
     * While the bar is user seekable and enabled, it consumes every event, including actions it
     * does not handle. Inside a scrolling container, a down only records its position, and a later
     * move beyond the touch slop starts the drag. Elsewhere a down starts dragging at once. An up
     * with no drag counts as a tap and jumps progress to the touched point.
     */
    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent event) {
        if (this.mIsUserSeekable && isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (UiHideApi.ViewIsInScrollingContainer(this)) {
                        this.mTouchDownPos = this.mIsHorizontal ? event.getX() : event.getY();
                        break;
                    } else {
                        setPressed(true);
                        Drawable thumb = this.mThumb;
                        if (thumb != null) {
                            invalidate(thumb.getBounds());
                        }
                        onStartTrackingTouch();
                        trackTouchEvent(event);
                        attemptClaimDrag();
                        break;
                    }
                case MotionEvent.ACTION_UP:
                    if (this.mIsDragging) {
                        trackTouchEvent(event);
                        onStopTrackingTouch();
                        setPressed(false);
                    } else {
                        // The tap runs the full start, track, stop cycle, so the hooks see it like
                        // a very short drag; the pressed state is not set in this branch.
                        onStartTrackingTouch();
                        trackTouchEvent(event);
                        onStopTrackingTouch();
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.mIsDragging) {
                        trackTouchEvent(event);
                        break;
                    } else {
                        // Distance from the recorded down position along the track axis; only its
                        // size is tested, so moves in either direction count.
                        float diff = (this.mIsHorizontal ? event.getX() : event.getY()) - this.mTouchDownPos;
                        if (Math.abs(diff) > this.mScaledTouchSlop) {
                            setPressed(true);
                            Drawable thumb = this.mThumb;
                            if (thumb != null) {
                                invalidate(thumb.getBounds());
                            }
                            onStartTrackingTouch();
                            trackTouchEvent(event);
                            attemptClaimDrag();
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel ends a drag without changing progress.
                    if (this.mIsDragging) {
                        onStopTrackingTouch();
                        setPressed(false);
                    }
                    invalidate();
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Maps the touch coordinate on the track axis to progress. Example: width 220, padding 10 on
     * each side, max 100 and a touch at 110 give scale (110-10)/200 = 0.5 and progress offset +
     * 50. On a horizontal bar, a touch before the start edge gives scale 0. On a vertical bar, a
     * touch above the top padding gives full scale and one below the bottom padding gives 0.
     */
    private void trackTouchEvent(MotionEvent event) {
        int width = this.mIsHorizontal ? getWidth() : getHeight();
        int available;
        if (this.mIsHorizontal) {
            available = width - getPaddingLeft() - getPaddingRight();
        } else {
            available = width - getPaddingTop() - getPaddingBottom();
        }
        int x = (int) (this.mIsHorizontal ? event.getX() : event.getY());
        // Touches past the track end map to full scale; the vertical track grows upwards.
        float scale = 1.0f;
        float progress = 0.0f;
        if (this.mIsHorizontal) {
            if (x < getPaddingLeft()) {
                scale = 0.0f;
            } else if (x <= width - getPaddingRight()) {
                scale = (float) (x - getPaddingLeft()) / available;
                progress = this.mTouchProgressOffset;
            }
        } else if (x >= getPaddingTop()) {
            if (x <= width - getPaddingBottom()) {
                scale = 1.0f - (float) (x - getPaddingTop()) / available;
                progress = this.mTouchProgressOffset;
            } else {
                scale = 0.0f;
            }
        }
        // The sum is truncated to an int: scale 0.5 with max 99 and offset 0 gives 49.
        setProgress((int) (progress + scale * getMax()), true);
    }

    /**
     * Asks the parent not to intercept the rest of this gesture, so a scrolling parent cannot take
     * over the drag.
     */
    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Hook run after each key-driven progress change; it is empty here.
     */
    void onKeyChange() {
    }

    /**
     * Sets the flag that onTouchEvent reads to treat moves and ups as part of a drag;
     * onStopTrackingTouch clears it.
     */
    void onStartTrackingTouch() {
        this.mIsDragging = true;
    }

    void onStopTrackingTouch() {
        this.mIsDragging = false;
    }

    /**
     * Only the D-pad pair that matches the orientation changes progress: left/right when
     * horizontal, up/down when vertical. Other keys, and any key while disabled, go to the
     * parent's handler. At either end of the range, the step method returns false directly instead
     * of passing the key on.
     */
    @Override // android.view.View
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!this.mIsHorizontal) {
                        return keyAddProgress();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!this.mIsHorizontal) {
                        return keySubProgress();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (this.mIsHorizontal) {
                        return keySubProgress();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (this.mIsHorizontal) {
                        return keyAddProgress();
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean keySubProgress() {
        int progress = getProgress();
        // Progress is already at or below 0, so nothing changes and the key is reported as
        // unhandled.
        if (progress <= 0) {
            return false;
        }
        setProgress(progress - this.mKeyProgressIncrement, true);
        onKeyChange();
        return true;
    }

    private boolean keyAddProgress() {
        int progress = getProgress();
        if (progress >= getMax()) {
            return false;
        }
        // The step is not limited here: progress 95 with increment 10 asks setProgress for 105.
        setProgress(this.mKeyProgressIncrement + progress, true);
        onKeyChange();
        return true;
    }

    /**
     * Posts a redraw without requesting a relayout; postInvalidate may be called off the UI
     * thread.
     */
    public void setIsHorizontal(boolean isHorizontal) {
        if (this.mIsHorizontal != isHorizontal) {
            this.mIsHorizontal = isHorizontal;
            postInvalidate();
        }
    }
}
