// Stand-in for the customised framework's "car_proxy" binder, a host that is not rebuilt here.
// It keeps the ICallback that the car service registers and hands the framework's calls (activity
// starts, resumed activities, process deaths, keys, ...) to it; requests from the car service to
// the framework are recorded so that a caller can see them.
package standin;

import android.car.common.ICallback;
import android.car.common.IService;
import android.os.Bundle;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class CarProxyStandIn extends IService.Stub {
    public ICallback callback;
    public String clientName;
    public final List<String> requests = new ArrayList<>();

    @Override
    public boolean registerCallback(String name, Bundle info, ICallback cb) {
        clientName = name;
        callback = cb;
        return true;
    }

    @Override
    public int request(String what, Bundle data) {
        synchronized (requests) {
            requests.add(what);
        }
        return 0;
    }

    /** The framework calls the car service, as the customised framework does. */
    public int call(String what, Bundle args) throws RemoteException {
        return callback.onCallback(what, args);
    }
}
