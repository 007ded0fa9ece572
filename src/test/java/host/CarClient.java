/*
 * A test client of the "car" binder. Construction registers it with the service. The sync and
 * oneway callbacks both append the action and bundle to one list, which the test reads through
 * await, actions and clear while sending requests with request.
 */
package host;

import android.car.server.ICarCallback;
import android.car.server.ICarService;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A client app of the "car" binder: registers a callback under a key filter and keeps what arrives. */
public final class CarClient extends ICarCallback.Stub {
    /**
     * Looked up when the object is built, so the "car" binder must already be in the
     * ServiceManager, as CarHost.afterApp puts it.
     */
    public final ICarService car = ICarService.Stub.asInterface(ServiceManager.getService("car"));
    private final List<Object[]> mGot = new ArrayList<>();

    public CarClient(String name, String... filter) throws RemoteException {
        this(info(name, null, filter));
    }

    /** info: the register bundle ("name", "package_name", "key_filter", ...). */
    public CarClient(Bundle info) throws RemoteException {
        // A refused registration fails construction, so a client that was built is always
        // registered.
        if (!car.registerCallback(info, this)) throw new IllegalStateException("register failed");
    }

    public static Bundle info(String name, String packageName, String... filter) {
        Bundle info = new Bundle();
        info.putString("name", name);
        info.putString("package_name", packageName);
        info.putStringArray("key_filter", filter);
        return info;
    }

    /** requestSync(what, data) as a client app sends it; data holds the given key/value pairs. */
    public int request(String what, Object... kv) throws RemoteException {
        return car.requestSync(what, 0, 0, null, bundle(kv), 0);
    }

    public static Bundle bundle(Object... kv) {
        Bundle b = new Bundle();
        // kv alternates key and value, e.g. ("id", 3, "on", true) stores an int and a boolean. An
        // odd count fails on kv[i + 1]. A null value is stored as a null string, and any other
        // type fails the String cast.
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Integer) b.putInt((String) kv[i], (Integer) v);
            else if (v instanceof Boolean) b.putBoolean((String) kv[i], (Boolean) v);
            else b.putString((String) kv[i], (String) v);
        }
        return b;
    }

    /** Runs the main looper until a callback with this action whose bundle passes the test arrived. */
    public Bundle await(long ms, String action, Predicate<Bundle> test) {
        // A one-slot array lets the lambda hand the match out; it stays null when the time runs
        // out.
        Bundle[] found = new Bundle[1];
        CarHost.runUntil(ms, () -> {
            synchronized (mGot) {
                for (Object[] g : mGot) {
                    // The list is searched from the oldest entry, so the first matching callback
                    // wins, including ones that arrived before await was called.
                    if (g[0].equals(action) && test.test((Bundle) g[1])) {
                        found[0] = (Bundle) g[1];
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    public List<String> actions() {
        List<String> r = new ArrayList<>();
        synchronized (mGot) {
            for (Object[] g : mGot) r.add((String) g[0]);
        }
        return r;
    }

    public void clear() {
        synchronized (mGot) {
            mGot.clear();
        }
    }

    @Override
    public int onCarCallbackSync(String action, int what, int index, String reason, Bundle args, int id) {
        // A sync callback is recorded the same way as a oneway one and always answers 0.
        onCarCallbackOneway(action, what, index, reason, args, id);
        return 0;
    }

    @Override
    public void onCarCallbackOneway(String action, int what, int index, String reason, Bundle args, int id) {
        synchronized (mGot) {
            // A null bundle is kept as an empty one, so a test predicate can read it without a
            // null check.
            mGot.add(new Object[] {action, args == null ? new Bundle() : args});
        }
    }
}
