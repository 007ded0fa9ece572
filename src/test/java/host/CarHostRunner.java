package host;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the head unit's host: before it creates MainApplication from the manifest, CarHost
 * does what the device and the customised framework do (MCU on a pty, car_proxy binder, system
 * properties); after, it registers the binders that Robolectric's ServiceManager does not keep.
 */
public class CarHostRunner extends RobolectricTestRunner {
    public CarHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        Class<?> host = sandbox.getRobolectricClassLoader().loadClass(CarHost.class.getName());
        host.getMethod("beforeApp").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        host.getMethod("afterApp").invoke(null);
    }
}
