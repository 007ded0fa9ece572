/*
 * Checks how the "car" binder delivers request actions to registered ICarCallback clients. Two
 * CarClient instances register with different key filters, and the test sends keys through
 * requestSync to see which client gets which actions. It then removes one client by unregistering
 * it and the other by firing its death recipient. Last, it registers three callbacks that throw
 * DeadObjectException, to show that one failing client does not stop delivery to the rest. Each
 * client's action list only grows, so every size check counts deliveries since the start of the
 * test.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import host.CarClient;
import host.CarHostRunner;
import host.Dump;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;

/** J03: ICarCallback clients of the "car" binder: delivery by key filter, unregister, client death. */
@RunWith(CarHostRunner.class)
public class J03CallbackTest {
    @Test
    public void callbacksFollowFilterUntilUnregisteredOrDead() throws Exception {
        CarClient a = new CarClient("j03a", "callback.test.");
        // b's filter has the "callback.main." prefix plus "callback.test.b". So of the test.* keys
        // sent below, b only shares the one named here with a.
        CarClient b = new CarClient("j03b", "callback.main.", "callback.test.b");
        ICarService car = a.car;
        // The observers dump is checked for b's name here and again after b's death, so it shows
        // whether the service still tracks b.
        assertTrue(Dump.car("data_manager", "observers").contains("name=j03b"));

        // Each key matches the filters differently. "callback.test.a" matches only a,
        // "callback.test.b" matches both a and b, and "callback.other.x" matches neither. This
        // gives a two actions and b one.
        for (String key : new String[] {"callback.test.a", "callback.test.b", "callback.other.x"}) {
            car.requestSync(key, 0, 0, null, new Bundle(), 0);
        }
        assertEquals(Arrays.asList("callback.test.a", "callback.test.b"), a.actions());
        assertEquals(Arrays.asList("callback.test.b"), b.actions());

        // unregisterCallback returns true for a registered client. After it, the repeated
        // "callback.test.b" raises b from 1 to 2 actions while a stays at 2.
        assertTrue(car.unregisterCallback(a));
        car.requestSync("callback.test.b", 0, 0, null, new Bundle(), 0);
        assertEquals(2, a.actions().size());
        assertEquals(2, b.actions().size());

        // b's process dies: the binder driver calls the death recipients linked to its binder
        List<IBinder.DeathRecipient> links = ((ShadowBinder) Shadow.extract(b)).getDeathRecipients();
        // The service holds exactly one death link on b's binder. Invoking it stands for b's
        // process dying, so the next matching request leaves b at 2.
        assertEquals(1, links.size());
        links.get(0).binderDied();
        car.requestSync("callback.test.b", 0, 0, null, new Bundle(), 0);
        assertEquals(2, b.actions().size());
        assertFalse(Dump.car("data_manager", "observers").contains("name=j03b"));

        // clients whose processes are gone fail each call; every one of them is still tried
        List<String> tried = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each of these clients has a distinct name and the "callback.gone." filter. Only the
            // oneway method records the action before it throws, so the list counts every delivery
            // attempt.
            car.registerCallback(CarClient.info("j03gone" + i, null, "callback.gone."), new ICarCallback.Stub() {
                @Override
                public int onCarCallbackSync(String action, int what, int index, String reason, Bundle args, int id) {
                    return 0;
                }

                @Override
                public void onCarCallbackOneway(String action, int what, int index, String reason, Bundle args, int id)
                        throws RemoteException {
                    tried.add(action);
                    throw new DeadObjectException();
                }
            });
        }
        car.requestSync("callback.gone.x", 0, 0, null, new Bundle(), 0);
        // The list holds three entries even though every call throws, so delivery goes on to the
        // next client after a failure.
        assertEquals(3, tried.size());
    }
}
