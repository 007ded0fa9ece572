/*
 * Takes a screenshot by binding to the SystemUI screenshot service and sending it one request
 * message. It unbinds when the service replies or after ten seconds, whichever comes first. A
 * non-null mScreenshotConnection marks a request in flight, and it is read and cleared only under
 * mScreenshotLock, which the request, the connection callback, the reply handler and the timeout
 * share. Replies and the timeout both run on a dedicated handler thread started in the constructor
 * and stopped in onDestroy.
 */
package android.car.server.utils;

import android.car.server.ServerBean;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ScreenshotHelper  implements ServerBean {
    static final String TAG = "Car-ScreenShotHelper";
    private Context mContext;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final Object mScreenshotLock = new Object();
    private ServiceConnection mScreenshotConnection;

    /**
     * The thread starts here, so replies can be handled as soon as the helper exists; onCreate
     * adds nothing.
     */
    public ScreenshotHelper(Context context) {
        this.mContext = context;
        mHandlerThread = HandlerThreadHelper.makeHandlerThread("ScreenshotHelper");
        mHandlerThread.start();
        mHandler = new MyHandler(mHandlerThread.getLooper());
    }

    public void takeScreenshot() {
        synchronized (mScreenshotLock) {
            // A request already in flight makes later calls return at once, so at most one binding
            // exists at a time.
            if (mScreenshotConnection != null) {
                return;
            }
            ComponentName cn = new ComponentName("com.android.systemui",
                    "com.android.systemui.screenshot.TakeScreenshotService");
            Intent intent = new Intent();
            intent.setComponent(cn);
            mScreenshotConnection = new MyServiceConnection();
            // If the bind fails, the field is cleared so the next call can try again.
            if (mContext.bindService(intent, mScreenshotConnection, Context.BIND_AUTO_CREATE)) {
                // Unbind if the service does not reply in time
                mHandler.postDelayed(mScreenshotTimeout, 10000);
            } else {
                mScreenshotConnection = null;
            }
        }
    }

    class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected...");
            synchronized (mScreenshotLock) {
                Messenger messenger = new Messenger(service);
                // Sends message code 1 with both args 0, and the reply is routed to mHandler
                // through replyTo. If the send fails no reply comes, and the timeout does the
                // unbinding.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = new Messenger(mHandler);
                msg.arg2 = 0;
                msg.arg1 = 0;

                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect only logs; the binding stays until a reply or the timeout clears it.
            Log.e(TAG, "onServiceDisconnected...");
        }

    }

    class MyHandler extends Handler {
        public MyHandler() {
            super();
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        // Reply from the screenshot service: release the connection
        @Override
        public void handleMessage(Message msg) {
            // Any message on this handler is treated as the reply. It unbinds once and cancels the
            // pending timeout, which was posted on this same handler.
            synchronized (mScreenshotLock) {
                if (mScreenshotConnection != null) {
                    mContext.unbindService(mScreenshotConnection);
                    mScreenshotConnection = null;
                }
                Log.e(TAG, "handleMessage unbindService...");
                removeCallbacks(mScreenshotTimeout);
            }
        }
    }

    private final Runnable mScreenshotTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the reply already unbound, so the two paths never unbind the same
            // connection twice.
            synchronized (mScreenshotLock) {
                if (mScreenshotConnection != null) {
                    mContext.unbindService(mScreenshotConnection);
                    mScreenshotConnection = null;
                    Log.e(TAG, "unbindService...");
                }
            }
        }
    };

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        // quitSafely finishes messages already due and drops those scheduled later, such as a
        // pending timeout.
        mHandlerThread.quitSafely();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

    }
}
