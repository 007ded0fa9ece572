package android.car.base;

import android.car.app.AppDefine;
import android.car.server.ICarService;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * Client of the car service ("car"). The binder is looked up on first use and again after a call
 * failed, so a manager made before the service started connects once it is there.
 */
public class CarBaseManager2 {
    private static final String TAG = "CarBaseManager2";
    private static final String CAR_SERVICE_NAME = "car";

    private final String mPackageName;
    private final CarDataManager mDataManager = new CarDataManager(this);
    private ICarService mService;

    public CarBaseManager2(Context context) {
        mPackageName = context.getPackageName();
    }

    private synchronized ICarService getService() {
        if (mService == null) {
            mService = ICarService.Stub.asInterface(ServiceManager.getService(CAR_SERVICE_NAME));
        }
        return mService;
    }

    private synchronized void onServiceError(RemoteException e) {
        Log.e(TAG, "car service call failed", e);
        mService = null;
    }

    /**
     * Returns the service's answer, or 0 when it cannot be reached. Answers to the request are put
     * into data.
     */
    int requestSync(String what, Bundle data) {
        ICarService service = getService();
        if (service != null) {
            try {
                return service.requestSync(what, 0, 0, null, data, 0);
            } catch (RemoteException e) {
                onServiceError(e);
            }
        }
        return 0;
    }

    void requestOneway(String what, Bundle data) {
        ICarService service = getService();
        if (service != null) {
            try {
                service.requestOneway(what, 0, 0, null, data, 0);
            } catch (RemoteException e) {
                onServiceError(e);
            }
        }
    }

    public CarDataManager getDataManager() {
        return mDataManager;
    }

    /**
     * The app id in "state.app.cur_source"; APP_ID_None when there is none or no service.
     */
    public int getCurrentSource() {
        return mDataManager.getInt(AppDefine.APP_STATE_CURR_SOURCE, AppDefine.APP_ID_None);
    }

    public void requestExitApp(int appId, String reason) {
        Bundle data = new Bundle();
        data.putInt("app_id", appId);
        data.putString("reason", reason);
        requestOneway(AppDefine.APP_REQ_EXIT_APP, data);
    }

    /**
     * The callback receives the keys that start with one of keyFilter's entries ("*" for all).
     * name identifies the client to the service. Registering the same callback again replaces
     * its name and filter.
     */
    public boolean registerCallback(String name, String[] keyFilter, CarBaseCallback callback) {
        ICarService service = getService();
        if (service != null) {
            Bundle info = new Bundle();
            info.putString("name", name);
            info.putString("package_name", mPackageName);
            info.putStringArray("key_filter", keyFilter);
            info.putInt("version", BaseDefine.CAR_PROTOCOL_VERSION_3);
            try {
                return service.registerCallback(info, callback.mWrapper);
            } catch (RemoteException e) {
                onServiceError(e);
            }
        }
        return false;
    }

    public boolean unregisterCallback(CarBaseCallback callback) {
        ICarService service = getService();
        if (service != null) {
            try {
                return service.unregisterCallback(callback.mWrapper);
            } catch (RemoteException e) {
                onServiceError(e);
            }
        }
        return false;
    }
}
