/*
 * Shows a single centered, half-transparent overlay that cannot be touched or focused, with a main
 * line and an optional sub line. One shared instance inflates and adds the view on the first show;
 * later shows only change its text. hide removes the view and clears the fields, so the next show
 * rebuilds it. Once checkshowFailWindow sets the static showIcFailWindow flag, every later show
 * and hide is blocked, so that banner stays for the life of the process.
 */
package android.car.server.auth;

import android.car.server.R;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AuthWarning {
    private View mAuthView;
    private TextView mMainInfo, mSubInfo;
    private static AuthWarning sInstance = new AuthWarning();
    /**
     * Latched true after the failure banner is shown; nothing here clears it.
     */
    private static boolean showIcFailWindow;

    private synchronized void show(Context context, String options, String subInfo) {
        try {
            // The view is added to the window manager only once; while it exists, calls just
            // update the text.
            if (null == mAuthView) {
                WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                final int type = 2015; // secure system overlay
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(type);
                params.gravity = Gravity.CENTER;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.alpha = 0.5f;
                LayoutInflater inflater = LayoutInflater.from(context);
                mAuthView = inflater.inflate(R.layout.auth_window, null);
                mMainInfo = (TextView) mAuthView.findViewById(R.id.auth_main_info);
                mSubInfo = (TextView) mAuthView.findViewById(R.id.auth_sub_info);
                mgr.addView(mAuthView, params);
            }
            if (mMainInfo != null) {
                mMainInfo.setText(options);
            }
            if (mSubInfo != null) {
                // An empty sub line is set to GONE so it takes no space in the layout.
                if (TextUtils.isEmpty(subInfo)) {
                    mSubInfo.setVisibility(View.GONE);
                } else {
                    mSubInfo.setVisibility(View.VISIBLE);
                }
                mSubInfo.setText(subInfo);
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so callers never see a failed add or update.
            e.printStackTrace();
        }
    }

    private void hide(Context context) {
        if (null != mAuthView) {
            try {
                WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                final int type = 2015; // secure system overlay
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(type);
                mgr.removeViewImmediate(mAuthView);
                // The fields are cleared only after a successful removal.
                reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reset() {
        mAuthView = null;
        mMainInfo = null;
        mSubInfo = null;
    }

    public static void showWindow(Context context, String options, String subInfo) {
        if (!showIcFailWindow)
            sInstance.show(context, options, subInfo);
    }

    public static void showWindow(Context context, String options) {
        showWindow(context, options, "");
    }

    public static void showFailWindow(Context context) {
        // The displayed text is built at run time by subtracting one from each character code of
        // this constant.
        final String c = "EFNP!WFSTJPO";
        StringBuilder sb = new StringBuilder(12);
        for (int i = 0; i < c.length(); i++) {
            sb.append((char) (c.charAt(i) - 1));
        }
        showWindow(context, sb.toString());
    }

    public static void hideWindow(Context context) {
        if (!showIcFailWindow)
            sInstance.hide(context);
    }

    public static void checkshowFailWindow(Context context, boolean arg_boolean) {
        // Shown only when the caller passed false and force registration is off.
        if (!arg_boolean && !AuthDefine.FORCE_REGISTER) {
            showFailWindow(context);
            // The flag is set after showWindow, because showWindow does nothing once the flag is
            // true.
            showIcFailWindow = true;
        }
    }


}
