/*
 * Manages one view shown as its own window through the WindowManager. A caller sets layout
 * parameters, supplies the root view once with inflateLayout or setView, and then calls attach,
 * detach, setShow or updateLayout. Each of those does nothing until a root view exists, and
 * mIsAttach prevents adding or removing the window twice. The registered OnAttachListener hears
 * each change of the attached state.
 */
package android.car.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class FloatView {
    protected Context mContext;
    protected WindowManager mWindowManager;
    /**
     * Kept for the object's whole life: setLayoutParams copies into it rather than replacing it,
     * and changes reach an attached window only through updateLayout.
     */
    protected WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
    private View mRootView;
    protected OnAttachListener mOnAttachListener;
    private boolean mIsAttach;

    public interface OnAttachListener {
        void onAttach(FloatView floatView, boolean attach);
    }

    public FloatView(Context context) {
        this.mContext = context;
        // "window" is the value of Context.WINDOW_SERVICE.
        this.mWindowManager = (WindowManager) this.mContext.getSystemService("window");
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return this.mLayoutParams;
    }

    public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
        this.mLayoutParams.copyFrom(layoutParams);
    }

    public View inflateLayout(int resource) {
        if (this.mRootView != null) {
            throw new IllegalStateException("mRootView has been created!");
        }
        // Inflated with no parent, so layout parameters on the XML root are not applied; the
        // window uses mLayoutParams instead.
        this.mRootView = LayoutInflater.from(this.mContext).inflate(resource, null);
        onInflateFinish();
        return this.mRootView;
    }

    public View setView(View view) {
        if (this.mRootView != null) {
            throw new IllegalStateException("mRootView has been created!");
        }
        this.mRootView = view;
        onInflateFinish();
        return this.mRootView;
    }

    public View getView() {
        return this.mRootView;
    }

    /**
     * Subclass hook run once, right after the root view is set, for example to look up child
     * views.
     */
    protected void onInflateFinish() {
    }

    /**
     * Calls the listener only when the state actually changes.
     */
    private void setIsAttach(boolean attach) {
        if (this.mIsAttach != attach) {
            this.mIsAttach = attach;
            if (this.mOnAttachListener != null) {
                this.mOnAttachListener.onAttach(this, this.mIsAttach);
            }
        }
    }

    public boolean isAttach() {
        return this.mIsAttach;
    }

    public void attach() {
        if (this.mWindowManager != null && this.mRootView != null && this.mLayoutParams != null && !this.mIsAttach) {
            this.mWindowManager.addView(this.mRootView, this.mLayoutParams);
            setIsAttach(true);
        }
    }

    public void detach() {
        detach(false);
    }

    public void detach(boolean immediate) {
        if (this.mWindowManager != null && this.mRootView != null && this.mIsAttach) {
            // removeViewImmediate detaches the view hierarchy before returning, while removeView
            // may complete later.
            if (immediate) {
                this.mWindowManager.removeViewImmediate(this.mRootView);
            } else {
                this.mWindowManager.removeView(this.mRootView);
            }
            setIsAttach(false);
        }
    }

    public void setShow(boolean show) {
        if (show) {
            attach();
        } else {
            detach();
        }
    }

    public void updateLayout() {
        if (this.mWindowManager != null && this.mRootView != null && this.mIsAttach) {
            this.mWindowManager.updateViewLayout(this.mRootView, this.mLayoutParams);
        }
    }

    public View findViewById(int id) {
        if (this.mRootView != null) {
            return this.mRootView.findViewById(id);
        }
        return null;
    }

    public void setBackgroundColor(int color) {
        if (this.mRootView != null) {
            this.mRootView.setBackgroundColor(color);
        }
    }

    public void setOnAttachListener(OnAttachListener listener) {
        this.mOnAttachListener = listener;
    }
}
