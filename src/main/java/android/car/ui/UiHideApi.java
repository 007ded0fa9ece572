/*
 * Reaches hidden framework members through reflection. Method handles for StateListDrawable state
 * queries, AccessibilityManager.getInstance and View.isInScrollingContainer are resolved once when
 * the class initializes, then wrapped in static calls. The nested R classes mirror
 * com.android.internal.R: each one's static initializer looks up the matching inner class by name
 * and copies the needed resource ids and styleable arrays into final fields. Because each nested
 * class initializes on its own first use, touching one group does not resolve the others.
 */
package android.car.ui;

import android.car.utils.reflect.ReflectUtils;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Method;

public class UiHideApi {

    private static final String TAG  = "InternalRPatch";

    /**
     * These handles are resolved once at class initialization and shared by every call below. What
     * a failed lookup yields is decided by ReflectUtils.
     */
    private static Method sGetStateCount = ReflectUtils.getMethod(StateListDrawable.class, "getStateCount");
    private static Method sGetStateSet = ReflectUtils.getMethod(StateListDrawable.class, "getStateSet", int.class);
    private static Method sGetStateDrawable = ReflectUtils.getMethod(StateListDrawable.class, "getStateDrawable", int.class);
    private static Method sAccessibilityManagerGetInstance = ReflectUtils.getMethod(AccessibilityManager.class, "getInstance", Context.class);
    private static Method sViewIsInScrollingContainer = ReflectUtils.getMethod(View.class, "isInScrollingContainer");

    /**
     * Builds the binary name of a nested class with '$'; for example, "styleable" gives
     * "com.android.internal.R$styleable". Prints the stack trace and returns null when the class
     * is not found.
     */
    public static Class getInternalRClass(String name) {
        try {
            return Class.forName("com.android.internal.R$"+ name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The count bounds the index passed to the next two methods: valid indices run from 0 to count
     * minus 1.
     */
    public static int StateListDrawableGetStateCount(StateListDrawable drawable) {
        return ReflectUtils.invokeForInt(sGetStateCount, drawable);
    }

    /**
     * Returns the state attribute set of the entry at index; the drawable for the same entry comes
     * from StateListDrawableGetStateDrawable with the same index.
     */
    public static int[] StateListDrawableGetStateSet(StateListDrawable drawable, int index) {
        return (int[])ReflectUtils.invoke(sGetStateSet, drawable, index);
    }

    public static Drawable StateListDrawableGetStateDrawable(StateListDrawable drawable, int index) {
        return (Drawable)ReflectUtils.invoke(sGetStateDrawable, drawable, index);
    }

    /**
     * Invoked statically, with the context as the only argument and no receiver.
     */
    public static AccessibilityManager AccessibilityManagerGetInstance(Context context) {
        return (AccessibilityManager) ReflectUtils.invokeStatic(sAccessibilityManagerGetInstance, context);
    }

    public static boolean ViewIsInScrollingContainer(View view) {
        // The result is unboxed from Boolean, so the reflective call must return a non-null
        // Boolean.
        return (Boolean)ReflectUtils.invoke(sViewIsInScrollingContainer, view);
    }

    /**
     * Mirrors the shape of the generated R classes, so callers can write
     * UiHideApi.R.styleable.ProgressBar_max the same way they would use the internal R.
     */
    public static final class R {

        /**
         * Each int[] is an attribute array for obtainStyledAttributes. Each int field named
         * Array_attr is an index into that array; for example, ProgressBar_max indexes
         * ProgressBar.
         */
        public static final class styleable {

            public static final int[] ProgressBar;
            public static final int ProgressBar_animationResolution;
            public static final int ProgressBar_indeterminate;
            public static final int ProgressBar_indeterminateBehavior;
            public static final int ProgressBar_indeterminateDrawable;
            public static final int ProgressBar_indeterminateDuration;
            public static final int ProgressBar_indeterminateOnly;
            public static final int ProgressBar_interpolator;
            public static final int ProgressBar_max;
            public static final int ProgressBar_maxHeight;
            public static final int ProgressBar_maxWidth;
            public static final int ProgressBar_minHeight;
            public static final int ProgressBar_minWidth;
            public static final int ProgressBar_progress;
            public static final int ProgressBar_progressDrawable;

            public static final int[] SeekBar;
            public static final int SeekBar_thumb;
            public static final int SeekBar_thumbOffset;
            /**
             * Declared among the SeekBar fields, but it indexes the ProgressBar array.
             */
            public static final int ProgressBar_secondaryProgress;

            public static final int[] Theme;
            public static final int Theme_disabledAlpha;

            static {
                // getInternalRClass catches its own ClassNotFoundException, so this catch covers
                // any other exception. Either failure leaves the class null, and that null is
                // handed to ReflectUtils for every lookup below.
                Class internalRClass;
                try {
                    internalRClass = getInternalRClass("styleable");
                } catch (Exception e) {
                    e.printStackTrace();
                    internalRClass = null;
                }
                // Each static final field must be assigned exactly once in this block, so any
                // field added above needs a matching assignment here.
                ProgressBar = (int[]) ReflectUtils.getStaticFieldValue(internalRClass, "ProgressBar");
                SeekBar = (int[]) ReflectUtils.getStaticFieldValue(internalRClass, "SeekBar");
                Theme = (int[]) ReflectUtils.getStaticFieldValue(internalRClass, "Theme");
                ProgressBar_progressDrawable = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_progressDrawable");
                ProgressBar_indeterminateDuration = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_indeterminateDuration");
                ProgressBar_minWidth = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_minWidth");
                ProgressBar_maxWidth = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_maxWidth");
                ProgressBar_minHeight = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_minHeight");
                ProgressBar_maxHeight = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_maxHeight");
                ProgressBar_indeterminateBehavior = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_indeterminateBehavior");
                ProgressBar_interpolator = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_interpolator");
                ProgressBar_max = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_max");
                ProgressBar_progress = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_progress");
                ProgressBar_secondaryProgress = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_secondaryProgress");
                ProgressBar_indeterminateDrawable = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_indeterminateDrawable");
                ProgressBar_indeterminateOnly = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_indeterminateOnly");
                ProgressBar_indeterminate = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_indeterminate");
                ProgressBar_animationResolution = ReflectUtils.getStaticIntFieldValue(internalRClass, "ProgressBar_animationResolution");
                SeekBar_thumb = ReflectUtils.getStaticIntFieldValue(internalRClass, "SeekBar_thumb");
                SeekBar_thumbOffset = ReflectUtils.getStaticIntFieldValue(internalRClass, "SeekBar_thumbOffset");
                Theme_disabledAlpha = ReflectUtils.getStaticIntFieldValue(internalRClass, "Theme_disabledAlpha");
            }
        }

        /**
         * Holds only the internal toast animation style id, resolved from R$style.
         */
        public static final class style {
            public static final int Animation_Toast;

            static {
                Class internalRClass;
                try {
                    internalRClass = getInternalRClass("style");
                } catch (Exception e) {
                    e.printStackTrace();
                    internalRClass = null;
                }
                Animation_Toast = ReflectUtils.getStaticIntFieldValue(internalRClass, "Animation_Toast");
            }
        }

        /**
         * Theme attribute ids, the kind passed as the default style attribute when building a
         * ProgressBar, SeekBar, Button or ImageButton.
         */
        public static final class attr {
            public static final int progressBarStyle;
            public static final int seekBarStyle;

            public static final int buttonStyle;
            public static final int imageButtonStyle;

            static {
                Class internalRClass;
                try {
                    internalRClass = getInternalRClass("attr");
                } catch (Exception e) {
                    e.printStackTrace();
                    internalRClass = null;
                }
                progressBarStyle = ReflectUtils.getStaticIntFieldValue(internalRClass, "progressBarStyle");
                seekBarStyle = ReflectUtils.getStaticIntFieldValue(internalRClass, "seekBarStyle");
                buttonStyle = ReflectUtils.getStaticIntFieldValue(internalRClass, "buttonStyle");
                imageButtonStyle = ReflectUtils.getStaticIntFieldValue(internalRClass, "imageButtonStyle");
            }
        }

        /**
         * Internal view ids named progress and secondaryProgress, resolved from R$id the same way
         * as the other groups.
         */
        public static final class id {
            public static final int progress;
            public static final int secondaryProgress;

            static {
                Class internalRClass;
                try {
                    internalRClass = getInternalRClass("id");
                } catch (Exception e) {
                    e.printStackTrace();
                    internalRClass = null;
                }
                progress = ReflectUtils.getStaticIntFieldValue(internalRClass, "progress");
                secondaryProgress = ReflectUtils.getStaticIntFieldValue(internalRClass, "secondaryProgress");
            }
        }
    }

}
