/*
 * Runs a local-socket command server on its own thread and turns short text commands from other
 * processes into EventHub events. The constructor starts the thread, which binds the socket name
 * and then loops: it accepts a connection, reads one buffer and closes the connection. Each
 * command is matched against a static table of prefixes and dispatched by id. Audio commands are
 * parsed into a scratch state and forwarded only when they differ from the last reported state.
 * Property changes are routed by name, and the remaining commands map directly to events.
 */
package android.car.server.socket;

import android.car.server.ServerBean;
import android.car.server.config.DebugConfig;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.car.server.uevent.AudioFlingerState;
import android.car.server.utils.HandlerThreadHelper;
import android.car.utils.NumberUtils;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CarSocketServer implements ServerBean {
    private static final String TAG = "Car-SocketServer";

    /**
     * The ids that onCmd switches on; None is never put into the table.
     */
    private enum ServerCmdID {
        None,
        MouseDeviceAdded,
        AudioTrackAdd,
        AudioTrackRemove,
        ApplyFactorySetting,
        PropChange,
        MultiTouchCount;
    }

    private static class ServerCmdItem {
        final ServerCmdID id;
        final String cmdPrefix;
        /**
         * The declared argument count; neither matching nor parsing checks it.
         */
        final int paramCount;

        public ServerCmdItem(ServerCmdID id, String cmdPrefix, int count) {
            this.id = id;
            this.cmdPrefix = cmdPrefix;
            this.paramCount = count;
        }
    }

    public static final String CAR_SOCKET_SERVER_NAME = "car_socket_server";

    /**
     * Filled by the static initializer. matchCmd scans it in insertion order and returns the first
     * entry that fits.
     */
    private static ArrayList<ServerCmdItem> mCmdTable = new ArrayList<>();

    /**
     * Read once per instance. It decides whether notifySoundState reports the navigation-actual
     * flag or the plain navigation flag.
     */
    boolean mIsNotifyNaviActualCount = SystemProperties.getBoolean("persist.car.notify_navi_actual", false);
    private final AudioFlingerState mAFState = new AudioFlingerState();
    /**
     * Scratch target that each audio command is parsed into before it is compared with mAFState,
     * the last reported state.
     */
    private final AudioFlingerState mTempAFState = new AudioFlingerState();
    private boolean mIsRunning;
    private Thread mThread;
    private LocalServerSocket mServerSocket;

    static {
        addCmdItem("mouse_device_added", ServerCmdID.MouseDeviceAdded, 0);
        addCmdItem("audio_add", ServerCmdID.AudioTrackAdd, 3);
        addCmdItem("audio_remove", ServerCmdID.AudioTrackRemove, 3);
        addCmdItem("apply_factory_setting", ServerCmdID.ApplyFactorySetting, 0);
        addCmdItem("system_prop_change", ServerCmdID.PropChange, 2);
        addCmdItem("multi_touch_count", ServerCmdID.MultiTouchCount, 1);
    }

    public CarSocketServer() {
        Log.e(TAG, "Constructor...");
        mThread = new Thread("CarSocketServer") {
            @Override
            public void run() {
                // init must run on this thread before looper. It prepares a Looper for the thread
                // and sets mIsRunning only when the bind succeeds, so a failed bind makes looper
                // return at once.
                init();
                looper();
            }
        };
        mThread.setUncaughtExceptionHandler(HandlerThreadHelper.gUncaughtExceptionHandler);
        mThread.start();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    private void init() {
        Log.e(TAG, "Init...");
        Looper.prepare();
        try {
            mServerSocket = new LocalServerSocket(CAR_SOCKET_SERVER_NAME);
            mIsRunning = true;
        } catch (Exception e) {
            Log.e(TAG, "Init fail...");
            e.printStackTrace();
        }
    }

    private void exit() {
        mIsRunning = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void looper() {
        Log.e(TAG, "CarSocketServer+++");
        while (mIsRunning) {
            LocalSocket socket = null;
            InputStream in = null;
            try {
                // accept blocks until a client connects, and each connection yields at most one
                // command.
                socket = mServerSocket.accept();
                in = socket.getInputStream();
                // only get one command at time
                byte buf[] = new byte[1024];
                // Makes a single read of up to 1024 bytes, and bytes that arrive later on the same
                // connection are ignored. A result of 0 or -1 (end of stream) skips dispatch.
                int len = in.read(buf);
                if(len > 0) {
                    onCmd(buf, len);
                }
            } catch (Exception e) {
                // Any failure, including a NumberFormatException from a handler, is logged, and
                // the loop moves on to the next connection.
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        socket.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "CarSocketServer---");
    }

    private static void addCmdItem(String prefix, ServerCmdID id, int paramCount) {
        if (mCmdTable.contains(prefix) == false) {
            mCmdTable.add(new ServerCmdItem(id, prefix, paramCount));
        }
    }

    private static ServerCmdItem matchCmd(String cmd) {
        for (int i = 0; i < mCmdTable.size(); i++) {
            ServerCmdItem item = mCmdTable.get(i);
            int len1 = cmd.length();
            int len2 = item.cmdPrefix.length();
            if (cmd.startsWith(item.cmdPrefix) == true) {
                // for example AACD vs AAC, AAC is not allowed
                if (len1 == len2 || (len1 > len2 && cmd.charAt(len2) <= 0x20)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void onCmd(byte[] buf, int len) {
        // Trimming drops a trailing newline or padding, so a command such as
        // "apply_factory_setting\n" matches exactly.
        String cmd = new String(buf, 0, len).trim();
        if (DebugConfig.MCU_DEBUG) Log.e(TAG, "onCmd=" + cmd);
        ServerCmdItem item = matchCmd(cmd);
        if (item == null) {
            Log.w(TAG, "SocketServer unknown cmd:" + cmd);
            return;
        }

        switch (item.id) {
            case MouseDeviceAdded: {
                EventHub.sendEvent(EventCode.EVENT_MOUSE_DEVICE_ADD);
                break;
            }
            case AudioTrackAdd: {
                // Add and remove parse the same fields; which event is sent depends only on the
                // parsed flags, not on the command name.
                parseAudioTrackCmd(cmd, mTempAFState);
                onAudioInfoChanged(mTempAFState);
                break;
            }
            case AudioTrackRemove: {
                parseAudioTrackCmd(cmd, mTempAFState);
                onAudioInfoChanged(mTempAFState);
                break;
            }
            case ApplyFactorySetting: {
                EventHub.sendEvent(EventCode.EVENT_APPLY_FACTORY_SETTING);
                break;
            }
            case PropChange: {
                onPropChange(cmd);
                break;
            }
            case MultiTouchCount: {
                onMultiTouchCount(cmd);
                break;
            }
        }
    }

    public void resetAudioTrackCount() {
        mAFState.reset();
    }

    private void parseAudioTrackCmd(String cmd, AudioFlingerState dstState) {
        if (DebugConfig.AUDIO_DEBUG) Log.d(TAG, "onAudioTrack:" + cmd);
        String[] strArray = cmd.split(" ");

        // Fields are read by index after splitting on single spaces: index 1 is the total, 4 is
        // navigation and 5 is navigation actual, while indexes 2 and 3 are not read. For example,
        // "audio_add 2 0 0 1 0" gives totalOn true, naviOn true and naviActualOn false. A missing
        // token counts as 0.
        dstState.totalOn = safeGetArrayInt(strArray, 1) > 0;
        dstState.naviOn = safeGetArrayInt(strArray, 4) > 0;
        dstState.naviActualOn = safeGetArrayInt(strArray, 5) > 0;
    }

    private int safeGetArrayInt(String[] strArray, int index) {
        if (strArray != null && strArray.length > index) {
            return Integer.parseInt(strArray[index]);
        }
        return 0;
    }

    private void notifySoundState(int soundCount, int naviCount, int naviActualCount) {
        // Both counts arrive as 0/1 flags from onAudioInfoChanged; the flag picks which one
        // becomes the second event argument.
        int count = mIsNotifyNaviActualCount ? naviActualCount : naviCount;
        EventHub.sendEvent(EventCode.EVENT_ARM_SOUND_STATE_CHANGED, soundCount, count);
    }

    private void onAudioInfoChanged(AudioFlingerState newAFState) {
        // Sends an event only on change, so repeated identical reports produce a single event.
        // After resetAudioTrackCount, the next report is compared against whatever reset leaves in
        // mAFState.
        if (mAFState.isSame(newAFState) == false) {
            mAFState.set(newAFState);
            notifySoundState(mAFState.totalOn ? 1 : 0, mAFState.naviOn ? 1 : 0, mAFState.naviActualOn ? 1 : 0);
        }
    }

    private void onPropChange(String cmd) {
        // The limit of 3 keeps spaces inside the value: "system_prop_change a.b x y" gives the
        // name "a.b" and the value "x y". With fewer than three parts, the change is dropped.
        String[] strArray = cmd.split(" ", 3);
        if (strArray == null || strArray.length != 3) {
            return;
        }

        String name = strArray[1].trim();
        String value = strArray[2].trim();
        // Checks run in priority order: names beginning with "init.svc.car_", then the test
        // command property, then DebugConfig, which consumes the change when it returns true.
        // Anything left is sent as a name/value pair.
        if (name.startsWith("init.svc.car_")) {
            onInitServerStateChange(name, value);
        }
        else if ("car.test_cmd".equals(name)) {
            EventHub.sendEventOneObject(EventCode.EVENT_TEST_CMD, value);
        }
        else if (DebugConfig.onPropChanged(name, value)) {
            return;
        }
        else {
            EventHub.sendEventOneObject(EventCode.EVENT_SYSTEM_PROP_CHANGED, new String[] { name, value });
        }
    }

    private void onInitServerStateChange(String name, String value) {
    }

    private void onMultiTouchCount(String cmd) {
        // The limit of 2 keeps the whole remainder as the count text. The decoded count goes out
        // as the first event argument, with 0 as the second.
        String[] strArray = cmd.split(" ", 2);
        if (strArray == null || strArray.length != 2 || TextUtils.isEmpty(strArray[1])) {
            return;
        }
        int count = NumberUtils.integerDecode(strArray[1].trim(), 0);
        Log.d(TAG, "onMultiTouchCount:" + count);
        EventHub.sendEvent(EventCode.EVENT_MULTI_TOUCH_COUNT, count, 0);
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
    }
}
