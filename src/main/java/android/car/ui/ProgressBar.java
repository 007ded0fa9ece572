package android.car.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress bar whose attributes come from the framework's ProgressBar styleable (read through
 * UiHideApi), so the platform's progressBarStyle themes it. Progress is shown by the level of the
 * progress drawable (0..10000), or of its layer with the id android.R.id.progress when it is a
 * LayerDrawable.
 */
public class ProgressBar extends View {
    private static final int MAX_LEVEL = 10000;

    int mMinWidth;
    int mMaxWidth;
    int mMinHeight;
    int mMaxHeight;

    private int mProgress;
    private int mMax;

    private Drawable mProgressDrawable;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, UiHideApi.R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgressBar();

        TypedArray a = context.obtainStyledAttributes(attrs, UiHideApi.R.styleable.ProgressBar,
                defStyleAttr, 0);

        Drawable drawable = a.getDrawable(UiHideApi.R.styleable.ProgressBar_progressDrawable);
        if (drawable != null) {
            setProgressDrawable(drawable);
        }

        mMinWidth = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_minWidth, mMinWidth);
        mMaxWidth = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_maxWidth, mMaxWidth);
        mMinHeight = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_minHeight, mMinHeight);
        mMaxHeight = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_maxHeight, mMaxHeight);

        setMax(a.getInt(UiHideApi.R.styleable.ProgressBar_max, mMax));
        setProgress(a.getInt(UiHideApi.R.styleable.ProgressBar_progress, mProgress));

        a.recycle();
    }

    /**
     * Defaults used when the style gives no value.
     */
    private void initProgressBar() {
        mMax = 100;
        mProgress = 0;
        mMinWidth = 24;
        mMaxWidth = 48;
        mMinHeight = 24;
        mMaxHeight = 48;
    }

    public Drawable getProgressDrawable() {
        return mProgressDrawable;
    }

    /**
     * A drawable taller than mMaxHeight raises mMaxHeight to its height, so it is not clipped.
     */
    public void setProgressDrawable(Drawable d) {
        boolean needUpdate;
        if (mProgressDrawable != null && d != mProgressDrawable) {
            mProgressDrawable.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }
        if (d != null) {
            d.setCallback(this);
            int drawableHeight = d.getMinimumHeight();
            if (mMaxHeight < drawableHeight) {
                mMaxHeight = drawableHeight;
                requestLayout();
            }
        }
        mProgressDrawable = d;
        postInvalidate();
        if (needUpdate) {
            updateDrawableBounds(getWidth(), getHeight());
            doRefreshProgress(mProgress, false);
        }
    }

    /**
     * The drawable in use: the progress one.
     */
    Drawable getCurrentDrawable() {
        return mProgressDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mProgressDrawable || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mProgressDrawable != null) {
            mProgressDrawable.jumpToCurrentState();
        }
    }

    /**
     * Sets the level of the layer with the id progress (or of the whole drawable when it has no
     * such layer) and reports the change through onProgressRefresh.
     */
    private synchronized void doRefreshProgress(int progress, boolean fromUser) {
        float scale = mMax > 0 ? (float) progress / (float) mMax : 0;
        final Drawable d = mProgressDrawable;
        if (d != null) {
            Drawable progressDrawable = null;
            if (d instanceof LayerDrawable) {
                progressDrawable = ((LayerDrawable) d).findDrawableByLayerId(UiHideApi.R.id.progress);
            }
            final int level = (int) (scale * MAX_LEVEL);
            (progressDrawable != null ? progressDrawable : d).setLevel(level);
        } else {
            invalidate();
        }
        onProgressRefresh(scale, fromUser);
    }

    /**
     * Called after the progress changed; scale is progress / max.
     */
    void onProgressRefresh(float scale, boolean fromUser) {
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Clamped to 0..max. Only a change is refreshed and reported.
     */
    synchronized void setProgress(int progress, boolean fromUser) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > mMax) {
            progress = mMax;
        }
        if (progress != mProgress) {
            mProgress = progress;
            doRefreshProgress(mProgress, fromUser);
        }
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    public synchronized int getMax() {
        return mMax;
    }

    /**
     * A negative max becomes 0. Progress above the new max is lowered to it.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != mMax) {
            mMax = max;
            postInvalidate();
            if (mProgress > max) {
                mProgress = max;
            }
            doRefreshProgress(mProgress, false);
        }
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        if (verifyDrawable(dr)) {
            final Rect dirty = dr.getBounds();
            final int scrollX = getScrollX() + getPaddingLeft();
            final int scrollY = getScrollY() + getPaddingTop();
            invalidate(dirty.left + scrollX, dirty.top + scrollY,
                    dirty.right + scrollX, dirty.bottom + scrollY);
        } else {
            super.invalidateDrawable(dr);
        }
    }

    /**
     * The drawable fills the padded area.
     */
    private void updateDrawableBounds(int w, int h) {
        final int right = w - getPaddingRight() - getPaddingLeft();
        final int bottom = h - getPaddingBottom() - getPaddingTop();
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(0, 0, right, bottom);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawableBounds(w, h);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Drawable d = mProgressDrawable;
        if (d != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            d.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final int[] state = getDrawableState();
        if (mProgressDrawable != null && mProgressDrawable.isStateful()) {
            mProgressDrawable.setState(state);
        }
    }
}
