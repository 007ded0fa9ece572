/*
 * Sends control commands for a car's panel lighting (panel type, config key/value pairs, power
 * mode, temporary power actions and named string parameters) to the binder service registered as
 * "car.panel_color". A lazily created singleton holds one cached IBinder. Each setter first calls
 * checkService(), which reconnects when auto-connect is on. It then builds a Parcel holding the
 * service name as interface token followed by its arguments, and sends it one-way. The cached
 * binder is cleared when the remote process dies or a call throws RemoteException, so the next
 * call looks the service up again.
 */
package android.car.hw;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public class PanelColorManager {
    private static final String TAG = "Car-PanelColorManager";

    private static final int CODE_SET_PANEL_TYPE = 1;
    private static final int CODE_SET_CONFIG = 2;
    private static final int CODE_SET_POWER_MODE = 3;
    private static final int CODE_SET_TEMP_POWER = 4;
    private static final int CODE_SET_PARAM = 5;

    private static final String PANEL_COLOR_SERVICE_NAME = "car.panel_color";
    // Panel Mode
    public static final int PANEL_MODE_USER = 0;
    public static final int PANEL_MODE_AUTO = 1;
    public static final int PANEL_MODE_RANDOM = 2;
    public static final int PANEL_MODE_GRADIENT = 3;
    // Power Mode
    public static final int PANEL_COLOR_POWER_MODE_BY_LIGHT = 0;
    public static final int PANEL_COLOR_POWER_MODE_BY_ACC = 1;
    public static final int PANEL_COLOR_POWER_MODE_BY_LIGHT_AND_ACC = 2;
    public static final int PANEL_COLOR_POWER_MODE_BY_POWER = 3;
    public static final int PANEL_COLOR_POWER_MODE_BY_LIGHT_AND_POWER = 4;
    // Panel Color Param
    public static final String PARAM_APPLY_COLOR = "apply_color";
    public static final String PARAM_APPLY_POWER = "apply_power";
    public static final String PARAM_POWER_ON = "power_on";
    public static final String PARAM_POWER_OFF = "power_off";
    // Panel Color Type
    public static final int PANEL_COLOR_TYPE_NONE = 0;
    public static final int PANEL_COLOR_TYPE_RGB_PWM_G = 1;
    public static final int PANEL_COLOR_TYPE_BGR_PWM_G = 2;
    public static final int PANEL_COLOR_TYPE_PWM_RGB = 3;
    public static final int PANEL_COLOR_TYPE_PWM_BGR = 4;
    //TEMP POWER ACTION
    public static final int PANEL_COLOR_TEMP_POWER_NULL = 0;
    public static final int PANEL_COLOR_TEMP_POWER_ON = 1;
    public static final int PANEL_COLOR_TEMP_POWER_OFF = 2;

    private static PanelColorManager INSTANCE = null;
    private IBinder mIBinder;
    private boolean mAutoConnect = true;

    public static PanelColorManager getInstance(){
        // Created on first use; the constructor already tries to connect, so the first instance
        // may still hold no binder if the service was not yet registered.
        INSTANCE = (null == INSTANCE ? new PanelColorManager() : INSTANCE);
        return INSTANCE;
    }

    private PanelColorManager() {
        Log.d(TAG, "Constructor...");
        this.connect();
    }

    /**
     * Looks the service up only when no binder is cached, and registers a death recipient so the
     * cache is cleared if the service dies. If linkToDeath throws, the binder is still kept. The
     * result reports whether a binder is now cached.
     */
    public boolean connect(){
        if(null == mIBinder) {
            mIBinder = ServiceManager.getService(PANEL_COLOR_SERVICE_NAME);
            if(null != mIBinder){
                try {
                    mIBinder.linkToDeath(new MyDeathRecipient(this), 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return null != mIBinder;
    }

    public boolean isConnect(){
        return null != mIBinder;
    }

    public void setAutoConnect(boolean autoConnect){
        mAutoConnect = autoConnect;
    }

    /**
     * With auto-connect disabled, a lost binder is never looked up again here, and every setter
     * then returns without sending anything.
     */
    public boolean checkService(){
        if(isConnect()){
            return true;
        }else if(mAutoConnect){
            return connect();
        }
        return false;
    }

    public void setPanelType(int panelType){
        if(!checkService()) return;
        Parcel obtain = Parcel.obtain();
        // Every request starts with this token, followed by the arguments in the order written.
        obtain.writeInterfaceToken(PANEL_COLOR_SERVICE_NAME);
        obtain.writeInt(panelType);
        transact(CODE_SET_PANEL_TYPE, obtain);
    }

    public void setConfig(int key, int data){
        if(!checkService()) return;
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(PANEL_COLOR_SERVICE_NAME);
        obtain.writeInt(key);
        // Key is written before data; the receiver reads them in that order.
        obtain.writeInt(data);
        transact(CODE_SET_CONFIG, obtain);
    }

    public void setPowerMode(int powerMode){
        if(!checkService()) return;
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(PANEL_COLOR_SERVICE_NAME);
        obtain.writeInt(powerMode);
        transact(CODE_SET_POWER_MODE, obtain);
    }

    public void setTempPower(int action){
        if(!checkService()) return;
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(PANEL_COLOR_SERVICE_NAME);
        obtain.writeInt(action);
        transact(CODE_SET_TEMP_POWER, obtain);
    }

    public void setParam(String param){
        if(!checkService()) return;
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(PANEL_COLOR_SERVICE_NAME);
        obtain.writeString(param);
        transact(CODE_SET_PARAM, obtain);
    }

    public void notifyPowerState(boolean powerOn){
        // true sends "power_on" and false sends "power_off", both through CODE_SET_PARAM.
        setParam(powerOn?PARAM_POWER_ON:PARAM_POWER_OFF);
    }

    /**
     * One-way call with no reply Parcel, so the service's handling is not awaited. The finally
     * block recycles the Parcel even if sending throws, so callers must not touch it afterwards.
     * The setters ignore the boolean result.
     */
    private boolean transact(int code, Parcel data) {
        try {
            return transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    private boolean transact(int code, Parcel data, Parcel reply, int flags) {
        // Read once into a local, because the death recipient may null the field while this call
        // runs.
        IBinder binder = mIBinder;
        if(null != binder) {
            try {
                return binder.transact(code, data, reply, flags);
            } catch (RemoteException e) {
                e.printStackTrace();
                // Dropping the binder makes the next checkService() look the service up again.
                // Other exceptions below leave the cached binder in place.
                mIBinder = null;
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Holds the manager weakly, so the registered recipient does not on its own keep the manager
     * reachable.
     */
    private static class MyDeathRecipient implements IBinder.DeathRecipient {
        private WeakReference<PanelColorManager> mTarget;

        public MyDeathRecipient(PanelColorManager target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void binderDied() {
            PanelColorManager target = mTarget.get();
            if(null != target){
                Log.e(TAG, "binderDied...");
                target.mIBinder = null;
            }
        }
    }
}
