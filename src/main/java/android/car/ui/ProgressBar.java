package android.car.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * Progress bar whose attributes come from the framework's ProgressBar styleable (read through
 * UiHideApi), so the platform's progressBarStyle themes it. Determinate progress is shown by the
 * level of the progress drawable (0..10000), or of its layers with the ids android.R.id.progress
 * and android.R.id.secondaryProgress when it is a LayerDrawable. In indeterminate mode the
 * indeterminate drawable is started when it is Animatable, otherwise its level is animated.
 */
public class ProgressBar extends View {
    private static final int MAX_LEVEL = 10000;

    int mMinWidth;
    int mMaxWidth;
    int mMinHeight;
    int mMaxHeight;

    private int mProgress;
    private int mSecondaryProgress;
    private int mMax;

    private int mBehavior;
    private int mDuration;
    private boolean mIndeterminate;
    private boolean mOnlyIndeterminate;
    private Transformation mTransformation;
    private AlphaAnimation mAnimation;
    private Drawable mIndeterminateDrawable;
    private Drawable mProgressDrawable;
    private Drawable mCurrentDrawable;
    private Interpolator mInterpolator;
    private boolean mInDrawing;
    private boolean mAnimating;
    private int mAnimationResolution;
    private long mLastDrawTime;

    private final long mUiThreadId;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, UiHideApi.R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mUiThreadId = Thread.currentThread().getId();
        initProgressBar();

        TypedArray a = context.obtainStyledAttributes(attrs, UiHideApi.R.styleable.ProgressBar,
                defStyleAttr, 0);

        Drawable drawable = a.getDrawable(UiHideApi.R.styleable.ProgressBar_progressDrawable);
        if (drawable != null) {
            setProgressDrawable(drawable);
        }

        mDuration = a.getInt(UiHideApi.R.styleable.ProgressBar_indeterminateDuration, mDuration);
        mMinWidth = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_minWidth, mMinWidth);
        mMaxWidth = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_maxWidth, mMaxWidth);
        mMinHeight = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_minHeight, mMinHeight);
        mMaxHeight = a.getDimensionPixelSize(UiHideApi.R.styleable.ProgressBar_maxHeight, mMaxHeight);
        mBehavior = a.getInt(UiHideApi.R.styleable.ProgressBar_indeterminateBehavior, mBehavior);

        final int resID = a.getResourceId(UiHideApi.R.styleable.ProgressBar_interpolator,
                android.R.anim.linear_interpolator);
        if (resID > 0) {
            setInterpolator(context, resID);
        }

        setMax(a.getInt(UiHideApi.R.styleable.ProgressBar_max, mMax));
        setProgress(a.getInt(UiHideApi.R.styleable.ProgressBar_progress, mProgress));
        setSecondaryProgress(a.getInt(UiHideApi.R.styleable.ProgressBar_secondaryProgress,
                mSecondaryProgress));

        drawable = a.getDrawable(UiHideApi.R.styleable.ProgressBar_indeterminateDrawable);
        if (drawable != null) {
            setIndeterminateDrawable(drawable);
        }

        mOnlyIndeterminate = a.getBoolean(UiHideApi.R.styleable.ProgressBar_indeterminateOnly,
                mOnlyIndeterminate);
        setIndeterminate(mOnlyIndeterminate
                || a.getBoolean(UiHideApi.R.styleable.ProgressBar_indeterminate, mIndeterminate));

        mAnimationResolution = a.getInteger(UiHideApi.R.styleable.ProgressBar_animationResolution,
                mAnimationResolution);

        a.recycle();
    }

    /**
     * Defaults used when the style gives no value.
     */
    private void initProgressBar() {
        mMax = 100;
        mProgress = 0;
        mSecondaryProgress = 0;
        mIndeterminate = false;
        mOnlyIndeterminate = false;
        mDuration = 4000;
        mBehavior = AlphaAnimation.RESTART;
        mMinWidth = 24;
        mMaxWidth = 48;
        mMinHeight = 24;
        mMaxHeight = 48;
        mAnimationResolution = 200;
    }

    public synchronized boolean isIndeterminate() {
        return mIndeterminate;
    }

    /**
     * Ignored on a bar whose style makes it indeterminate only.
     */
    public synchronized void setIndeterminate(boolean indeterminate) {
        if ((!mOnlyIndeterminate || !mIndeterminate) && indeterminate != mIndeterminate) {
            mIndeterminate = indeterminate;
            if (indeterminate) {
                mCurrentDrawable = mIndeterminateDrawable;
                startAnimation();
            } else {
                mCurrentDrawable = mProgressDrawable;
                stopAnimation();
            }
        }
    }

    public Drawable getIndeterminateDrawable() {
        return mIndeterminateDrawable;
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (d != null) {
            d.setCallback(this);
        }
        mIndeterminateDrawable = d;
        if (mIndeterminate) {
            mCurrentDrawable = d;
            postInvalidate();
        }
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
        if (!mIndeterminate) {
            mCurrentDrawable = d;
            postInvalidate();
        }
        if (needUpdate) {
            updateDrawableBounds(getWidth(), getHeight());
            doRefreshProgress(UiHideApi.R.id.progress, mProgress, false);
            doRefreshProgress(UiHideApi.R.id.secondaryProgress, mSecondaryProgress, false);
        }
    }

    /**
     * The drawable in use: the indeterminate one in indeterminate mode, else the progress one.
     */
    Drawable getCurrentDrawable() {
        return mCurrentDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mProgressDrawable || who == mIndeterminateDrawable || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mProgressDrawable != null) {
            mProgressDrawable.jumpToCurrentState();
        }
        if (mIndeterminateDrawable != null) {
            mIndeterminateDrawable.jumpToCurrentState();
        }
    }

    @Override
    public void postInvalidate() {
        if (!mOnlyIndeterminate) {
            super.postInvalidate();
        }
    }

    /**
     * Sets the level of the layer with the given id (or of the whole drawable when it has no such
     * layer). A change of the primary progress is reported through onProgressRefresh.
     */
    private synchronized void doRefreshProgress(int id, int progress, boolean fromUser) {
        float scale = mMax > 0 ? (float) progress / (float) mMax : 0;
        final Drawable d = mCurrentDrawable;
        if (d != null) {
            Drawable progressDrawable = null;
            if (d instanceof LayerDrawable) {
                progressDrawable = ((LayerDrawable) d).findDrawableByLayerId(id);
            }
            final int level = (int) (scale * MAX_LEVEL);
            (progressDrawable != null ? progressDrawable : d).setLevel(level);
        } else {
            invalidate();
        }
        if (id == UiHideApi.R.id.progress) {
            onProgressRefresh(scale, fromUser);
        }
    }

    /**
     * Called on the UI thread after the primary progress changed; scale is progress / max.
     */
    void onProgressRefresh(float scale, boolean fromUser) {
    }

    /**
     * Runs the refresh at once on the UI thread, otherwise posts it there.
     */
    private synchronized void refreshProgress(final int id, final int progress, final boolean fromUser) {
        if (mUiThreadId == Thread.currentThread().getId()) {
            doRefreshProgress(id, progress, fromUser);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    doRefreshProgress(id, progress, fromUser);
                }
            });
        }
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Clamped to 0..max; ignored in indeterminate mode. Only a change is refreshed and reported.
     */
    synchronized void setProgress(int progress, boolean fromUser) {
        if (mIndeterminate) {
            return;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (progress > mMax) {
            progress = mMax;
        }
        if (progress != mProgress) {
            mProgress = progress;
            refreshProgress(UiHideApi.R.id.progress, mProgress, fromUser);
        }
    }

    /**
     * Clamped to 0..max; ignored in indeterminate mode.
     */
    public synchronized void setSecondaryProgress(int secondaryProgress) {
        if (mIndeterminate) {
            return;
        }
        if (secondaryProgress < 0) {
            secondaryProgress = 0;
        }
        if (secondaryProgress > mMax) {
            secondaryProgress = mMax;
        }
        if (secondaryProgress != mSecondaryProgress) {
            mSecondaryProgress = secondaryProgress;
            refreshProgress(UiHideApi.R.id.secondaryProgress, mSecondaryProgress, false);
        }
    }

    /**
     * 0 in indeterminate mode.
     */
    public synchronized int getProgress() {
        return mIndeterminate ? 0 : mProgress;
    }

    public synchronized int getSecondaryProgress() {
        return mIndeterminate ? 0 : mSecondaryProgress;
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
            refreshProgress(UiHideApi.R.id.progress, mProgress, false);
        }
    }

    public void setInterpolator(Context context, int resID) {
        setInterpolator(AnimationUtils.loadInterpolator(context, resID));
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    /**
     * Starts the indeterminate animation, only while the bar is visible: an Animatable drawable
     * runs itself, any other has its level swept 0..10000 over mDuration.
     */
    void startAnimation() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (mIndeterminateDrawable instanceof Animatable) {
            mAnimating = true;
            mAnimation = null;
            ((Animatable) mIndeterminateDrawable).start();
        } else {
            if (mInterpolator == null) {
                mInterpolator = new LinearInterpolator();
            }
            mTransformation = new Transformation();
            mAnimation = new AlphaAnimation(0.0f, 1.0f);
            mAnimation.setRepeatMode(mBehavior);
            mAnimation.setRepeatCount(Animation.INFINITE);
            mAnimation.setDuration(mDuration);
            mAnimation.setInterpolator(mInterpolator);
            mAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            mAnimating = true;
        }
        postInvalidate();
    }

    void stopAnimation() {
        mAnimation = null;
        mTransformation = null;
        if (mIndeterminateDrawable instanceof Animatable) {
            ((Animatable) mIndeterminateDrawable).stop();
        }
        mAnimating = false;
        postInvalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mIndeterminate) {
            if (visibility == GONE || visibility == INVISIBLE) {
                stopAnimation();
            } else {
                startAnimation();
            }
        }
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // Level changes made while drawing must not schedule another frame.
        if (!mInDrawing) {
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
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateDrawableBounds(w, h);
    }

    /**
     * Both drawables fill the padded area.
     */
    private void updateDrawableBounds(int w, int h) {
        final int right = w - getPaddingRight() - getPaddingLeft();
        final int bottom = h - getPaddingBottom() - getPaddingTop();
        if (mIndeterminateDrawable != null) {
            mIndeterminateDrawable.setBounds(0, 0, right, bottom);
        }
        if (mProgressDrawable != null) {
            mProgressDrawable.setBounds(0, 0, right, bottom);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Drawable d = mCurrentDrawable;
        if (d != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            final long time = getDrawingTime();
            if (mAnimation != null) {
                mAnimation.getTransformation(time, mTransformation);
                final float scale = mTransformation.getAlpha();
                try {
                    mInDrawing = true;
                    d.setLevel((int) (scale * MAX_LEVEL));
                } finally {
                    mInDrawing = false;
                }
                // The next frame comes mAnimationResolution ms after the last one.
                if (SystemClock.uptimeMillis() - mLastDrawTime >= mAnimationResolution) {
                    mLastDrawTime = SystemClock.uptimeMillis();
                    postInvalidateDelayed(mAnimationResolution);
                }
            }
            d.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = mCurrentDrawable;
        int dw = 0;
        int dh = 0;
        if (d != null) {
            dw = Math.max(mMinWidth, Math.min(mMaxWidth, d.getIntrinsicWidth()));
            dh = Math.max(mMinHeight, Math.min(mMaxHeight, d.getIntrinsicHeight()));
        }
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSizeAndState(dw, widthMeasureSpec, 0),
                resolveSizeAndState(dh, heightMeasureSpec, 0));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final int[] state = getDrawableState();
        if (mProgressDrawable != null && mProgressDrawable.isStateful()) {
            mProgressDrawable.setState(state);
        }
        if (mIndeterminateDrawable != null && mIndeterminateDrawable.isStateful()) {
            mIndeterminateDrawable.setState(state);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIndeterminate) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mIndeterminate) {
            stopAnimation();
        }
        super.onDetachedFromWindow();
    }
}
