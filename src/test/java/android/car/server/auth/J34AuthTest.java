/*
 * Checks the licence flow on a host without /proc/authok. The auth state property reads -1 and
 * MainConfig.AUTH_OK is false. A boot broadcast leads to AuthService being started with a register
 * command. That service asks CarRegisterService for the core board registration. The test then
 * plays the register app's answers back into the same service instance. awaitService drains the
 * started-service queue until a given class shows up, and authView finds the warning window by its
 * info text view.
 */
package android.car.server.auth;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.R;
import android.car.server.main.MainConfig;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import host.CarHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** J34: licence check: no /proc/authok saying 0 here, so registration is asked for and the warning shows. */
@RunWith(host.CarHostRunner.class)
public class J34AuthTest {
    @Test
    public void unlicensedBoardAsksRegistrationAndWarns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("-1", SystemProperties.get("car.auth_state")); // no /proc/authok on this host
        assertFalse(MainConfig.AUTH_OK);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = awaitService(app, "android.car.server.auth.AuthService");
        assertNotNull(start);
        assertEquals("start_register", start.getStringExtra("service_cmd"));
        // The default of true means a missing extra fails this check too, so the intent must carry
        // arg_boolean set to false.
        assertFalse(start.getBooleanExtra("arg_boolean", true));

        // The controller is kept so each later answer reaches the same service; start ids 1, 2 and
        // 3 rise with each command.
        ServiceController<AuthService> auth = Robolectric.buildService(AuthService.class, start).create();
        auth.startCommand(0, 1);
        // awaitService polls for up to 10000 ms, which leaves room for the service's delayed
        // request.
        Intent ask = awaitService(app, "android.car.app.register.CarRegisterService"); // 5 s after start
        assertNotNull(ask);
        assertEquals("request_regist_COREBOARD", ask.getStringExtra("service_cmd"));
        // Asking for registration alone opens no window; only an answer can.
        assertNull(authView(app));

        // the register app answers: not registered -> the warning window shows its text
        auth.withIntent(answer(0, "not registered")).startCommand(0, 2);
        View v = authView(app);
        assertNotNull(v);
        assertEquals("not registered", ((TextView) v.findViewById(R.id.auth_main_info)).getText().toString());
        // an answer that is neither 0 nor 1 leaves the window as it is
        auth.withIntent(answer(2, "?")).startCommand(0, 3);
        // assertSame proves the window was neither replaced nor removed by the unknown answer, not
        // just that some window is up.
        assertSame(v, authView(app));
        assertEquals("not registered", ((TextView) v.findViewById(R.id.auth_main_info)).getText().toString());
    }

    /**
     * Builds the register app's reply aimed at AuthService, with the answer code in arg_int and
     * the text to show in arg_string.
     */
    static Intent answer(int arg, String text) {
        Intent i = new Intent().setClassName("android.car.server", AuthService.class.getName());
        return i.putExtra("service_cmd", "response_regist_COREBOARD").putExtra("arg_int", arg).putExtra("arg_string", text);
    }

    static Intent awaitService(Application app, String cls) {
        // The one-element array lets the lambda record a result, since it cannot assign a local
        // variable.
        Intent[] found = new Intent[1];
        CarHost.runUntil(10000, () -> {
            // getNextStartedService removes each intent from the shadow's queue, so non-matching
            // starts read here are gone for later calls; if several match, the last one wins.
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && cls.equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        // Null when nothing matched within 10 s.
        return found[0];
    }

    static View authView(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first window whose view tree holds auth_main_info, or null when no warning
        // is shown.
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews()) {
            if (v.findViewById(R.id.auth_main_info) != null) return v;
        }
        return null;
    }
}
