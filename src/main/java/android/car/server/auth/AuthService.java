/*
 * Runs the core-board registration check on its own handler thread. A "start_register" command may
 * latch a failure banner, then after 5 s asks an external register service to register and arms a
 * 60 s timeout. That service replies with "response_regist_COREBOARD": a result of 0 shows the
 * warning overlay, 1 hides it, and any reply cancels the timeout. If the timeout fires first, the
 * overlay reports a start failure; both warnings appear only when AuthDefine.FORCE_REGISTER is
 * true.
 */
package android.car.server.auth;

import android.app.Service;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.utils.HandlerThreadHelper;
import android.car.utils.FileUtils;
import android.car.utils.NumberUtils;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class AuthService extends Service {
    private static final String TAG = "Car-AuthService";
    private Context mContext = this;
    /**
     * Started in the constructor, so every message handled by H runs off the main thread.
     */
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private String mAuthState;

    public static final int MSG_CHECK_REGISTER_START = 100;// 开机后认证检测
    public static final int MSG_CHECK_REGISTER_STATE = 101;// 认证注册过程


    public AuthService() {
        mHandlerThread = HandlerThreadHelper.makeHandlerThread("AuthServiceThread");
        mHandlerThread.start();
        mHandler = new H(mHandlerThread.getLooper());
        updateAuthState();
        Log.i(TAG, "AuthService...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate...");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand...");
        if (null != intent) {
            String cmd = intent.getStringExtra("service_cmd");
            // arg_boolean defaults to false, which lets checkshowFailWindow show and latch the
            // failure banner when force registration is off.
            boolean arg_boolean = intent.getBooleanExtra("arg_boolean", false);
            if (!TextUtils.isEmpty(cmd)) {
                if ("start_register".equals(cmd)) {
                    AuthWarning.checkshowFailWindow(this, arg_boolean);
                    // Registration is requested 5000 ms later on the handler thread rather than
                    // inside this call.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK_REGISTER_START, 0, 0, null), 5000);
                } else if ("response_regist_COREBOARD".equals(cmd)) {
                    onCoreBoardRegister(intent);
                } else if ("response_regist_BT".equals(cmd)) {

                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy...");
        super.onDestroy();
    }

    /* package*/ void updateAuthState() {
        try {
            // Any read error is swallowed, and the finally block then substitutes "-1".
            mAuthState = FileUtils.readTextFile(new File("/proc/authok"), 10, null);
        } catch (Exception e) {
        } finally {
            if (mAuthState == null) mAuthState = "-1";
        }
        Log.e(TAG, "AuthState=" + mAuthState);
    }

    /* package*/ boolean isForceRegister() {
        boolean ret = false;
        if (!TextUtils.isEmpty(mAuthState)) {
            // Trims before parsing so that "0\n" counts: it becomes "0", parses to 0 and yields
            // true, while "-1", "1" or unparsable text yield false.
            mAuthState = mAuthState.trim();
            ret = NumberUtils.parseInt(mAuthState, -1) == 0;
        }
        return ret;
    }

    private void startRegister() {
        Log.e(TAG, "startRegister");
        Intent intent = new Intent();
        intent.setClassName("android.car.app.register", "android.car.app.register.CarRegisterService");
        intent.putExtra("service_cmd", "request_regist_COREBOARD");
        mContext.startService(intent);
        // Timeout: if no COREBOARD response removes this message within 60000 ms, the handler
        // shows "start register failure".
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK_REGISTER_STATE, 0, 0, null), 60000);
    }

    private void onCoreBoardRegister(Intent intent) {
        if (null == intent) return;
        // A missing arg_int reads as 0 and is handled as a failure.
        int arg = intent.getIntExtra("arg_int", 0);
        String data = intent.getStringExtra("arg_string");
        Log.e(TAG, "EVENT_BOARD_REGISTER_STATE" + data + arg);
        if (0 == arg) {
            if (AuthDefine.FORCE_REGISTER) {
                AuthWarning.showWindow(mContext, data);
            }
        } else {
            if (1 == arg) {
                AuthWarning.hideWindow(mContext);
            }
        }
        // Any response, success or failure, cancels the pending timeout.
        mHandler.removeMessages(MSG_CHECK_REGISTER_STATE);
    }

    private void onCoreBoardRegisterResponse(Intent intent) {
        if (null == intent) return;
        int arg = intent.getIntExtra("arg_int", 0);
        String data = intent.getStringExtra("arg_string");
        // Forwards the result to EventHub subscribers as EVENT_BOARD_REGISTER_STATE.
        EventHub.sendEvent(EventCode.EVENT_BOARD_REGISTER_STATE, arg, 0, data);
    }


    /**
     * An inner class, so it can reach the service's context and startRegister.
     */
    class H extends Handler {
        H(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_REGISTER_START: {
                    startRegister();
                }
                break;
                case MSG_CHECK_REGISTER_STATE: {
                    if (AuthDefine.FORCE_REGISTER) {
                        AuthWarning.showWindow(mContext, "start register failure");
                    }
                }
                break;
            }
        }
    }
}
