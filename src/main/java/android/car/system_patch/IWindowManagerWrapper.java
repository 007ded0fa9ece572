/*
 * Reaches hidden window manager calls through reflection. The static block resolves
 * IWindowManager.Stub.asInterface and four IWindowManager methods. A missing class leaves all of
 * them null, while a missing method leaves only its own field null. The constructor takes the raw
 * window service binder from ServiceManager and converts it with asInterface into the proxy that
 * every later call targets. Each public method first checks that both the proxy and its Method are
 * non-null. It then invokes the call, prints and swallows any exception, and the int-returning
 * methods fall back to 0.
 */
package android.car.system_patch;

import android.car.server.ICarInputController;
import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IWindowManagerWrapper {
    private Object mIWindowManager;

    private static Method sMethodAsInterface;
    private static Method sMethodGetStatusBarStatus;
    private static Method sMethodSetEventDispatching;
    private static Method sMethodSetCarInputController;

    private static Method sMethodCustomFun;

    static {
        Class<?> clsIWindowManagerStub;
        Class<?> clsIWindowManager;
        try {
            // If either class is missing, the ClassNotFoundException jumps past every lookup
            // below, so all five Method fields stay null.
            clsIWindowManagerStub = Class.forName("android.view.IWindowManager$Stub");
            clsIWindowManager = Class.forName("android.view.IWindowManager");

            // asInterface
            try {
                sMethodAsInterface = clsIWindowManagerStub.getMethod("asInterface", IBinder.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // Each optional method has its own try, so an absent method only disables the public
            // method that uses it.
            try {
                sMethodSetEventDispatching = clsIWindowManager.getMethod("setEventDispatching", boolean.class);
            } catch (NoSuchMethodException ignored) {
            }

            try {
                sMethodSetCarInputController = clsIWindowManager.getMethod("setCarInputController", ICarInputController.class);
            } catch (NoSuchMethodException ignored) {
            }

            try {
                sMethodGetStatusBarStatus = clsIWindowManager.getMethod("getStatusBarStatus");
            } catch (NoSuchMethodException ignored) {
            }

            try {
                sMethodCustomFun = clsIWindowManager.getMethod("customFun", int.class, int.class, int.class, String.class);
            } catch (NoSuchMethodException ignored) {
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public IWindowManagerWrapper() {
        IBinder binderWindowManager = ServiceManager.getService(Context.WINDOW_SERVICE);
        try {
            // asInterface is static, so it is invoked with a null receiver. Its result becomes the
            // shared proxy, and while it is null every public method returns early.
            mIWindowManager = sMethodAsInterface.invoke(null, binderWindowManager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public int getStatusBarStatus() {
        if (mIWindowManager == null || sMethodGetStatusBarStatus == null)
            return 0;
        try {
            // The boxed Integer from invoke is unboxed by the cast. A missing proxy, a missing
            // method and a thrown call all produce 0, the same value a real status of 0 would
            // give.
            return (int) sMethodGetStatusBarStatus.invoke(mIWindowManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setEventDispatching(boolean enable) {
        if (mIWindowManager == null || sMethodSetEventDispatching == null)
            return;
        try {
            sMethodSetEventDispatching.invoke(mIWindowManager, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCarInputController(ICarInputController controller) {
        if (mIWindowManager == null || sMethodSetCarInputController == null)
            return;
        try {
            sMethodSetCarInputController.invoke(mIWindowManager, controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four arguments are forwarded unchanged. The value the remote call returns is not read,
     * and 0 is returned on every path.
     */
    public int customFun(int api, int one, int two, String other) {
        if (mIWindowManager == null || sMethodCustomFun== null)
            return 0;
        try {
            sMethodCustomFun.invoke(mIWindowManager,api,one,two,other);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
