/*
 * Tracks the factory 360-camera type and, when it is 2 (embedded), sends a four-byte exit command
 * through the MCU command sender. The type is read once at construction and then kept current by a
 * DataManager observer on "data.factory.360_type". An exit is sent when another source starts or
 * when Home or Back is released during back-car mode.
 */
package android.car.server.app.patch;

import android.car.app.AppDefine;
import android.car.server.CarServiceMain;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.view.KeyEvent;

public class Car360Patch {
    public static final String TAG = "Car360Patch";

    private final DataManager mDm;
    private final String[] mDataFilter = new String[]{
            "data.factory.360_type",
    };
    /**
     * Only Integer payloads for the watched key update the type; any other data is ignored.
     */
    private final DataManager.IDataObserver mDataObserver = (filter, data, cmd, id) -> {
        if (filter == null) return;
        if (filter.equals("data.factory.360_type")) {
            if (data instanceof Integer) {
                mCar360Type = (Integer) data;
            }
        }
    };

    private int mCar360Type;

    private static Car360Patch sInstance;

    private Car360Patch() {
        mDm = DataManager.getInstance();
        mDm.addDataObserver(TAG, mDataObserver, mDataFilter);
        init();
    }

    public static Car360Patch getInstance() {
        if (null == sInstance) {
            sInstance = new Car360Patch();
        }
        return sInstance;
    }

    public void init() {
        // Defaults to 0 when the key has no value, and type 0 suppresses every exit command.
        mCar360Type = mDm.getInt("data.factory.360_type", 0);
    }

    // 内嵌360时发送退出命令
    public void exit360(){
        if(mCar360Type==2){
            sendCar360Cmd((byte)0x00, (byte) 0xff, (byte) 0x02, (byte) 0xfb);
        }
    }

    private void sendCar360Cmd(byte a, byte b, byte c, byte d) {
        sendCar360Cmd(mCar360Type, a, b, c, d);
    }

    private void sendCar360Cmd(int type, byte a, byte b, byte c, byte d) {
        byte[] command = null;
        // Types 1 and 2 build the command, and any other type sends nothing; exit360 itself only
        // reaches this with type 2.
        if (type == 1 || type == 2) {
            command = new byte[]{a, b, c, d};
        }
        if (command != null) {
            CarServiceMain.getMcuCore().getCmdSender().sendIrCmd(0, command);
        }
    }

    /**
     * 内嵌360时启动360以外的源，先退出360
     * @return 已退出360返回true，否则返回false
     */
    public boolean onActivityStartWhenBackCar(int sourceId) {
        // Example: with type 2 and a source id other than APP_ID_BackCar that AppDefine.isSource
        // accepts, exit360() runs and true is returned; with type 1 or a non-source id, nothing is
        // sent and the result is false.
        boolean toCar = isEmbedded360() && sourceId != AppDefine.APP_ID_BackCar;
        boolean isSourceId = AppDefine.isSource(sourceId);
        if (toCar && isSourceId) {
            exit360();
            return true;
        }
        return false;
    }


    public void handleKeyEvent(KeyEvent keyEvent) {
        if (!isEmbedded360()) {
            return;
        }
        int keyCode = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                // Acting only on ACTION_UP sends one command per key press instead of one on down
                // and one on up.
                if (action == KeyEvent.ACTION_UP) {
                    if (GlobalValue.getMainInfo().isInBackCar()) {
                        exit360();
                    }
                }
                break;
        }
    }

    public boolean isEmbedded360() {
        return mCar360Type == 2;
    }
}
