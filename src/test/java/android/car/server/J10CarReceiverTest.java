/*
 * Sends car actions and system broadcasts through the application context and checks what
 * CarReceiver does with each. Effects show up as system properties, frames the MCU receives,
 * started activities, and MainInfo flags. Handling is asynchronous, so each check polls with
 * runUntil or awaitMcu for up to 10000. The test waits for MCU init and the data init frame first,
 * then clears the received frames so only frames caused by these broadcasts are matched.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.main.GlobalValue;
import android.content.Context;
import android.car.define.prop.MainProp;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import host.CarHost;
import host.CarHostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J10: car actions and system broadcasts that CarReceiver handles, sent through the app context (REQUEST_REBOOT: J35, J29). */
@RunWith(CarHostRunner.class)
public class J10CarReceiverTest {
    @Test
    public void broadcastsTakeEffect() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        assertNotNull(CarHost.awaitMcu(10000, 0x21, 0x41, 0x00)); // data init over
        CarHost.mcu.clear();

        // Without "value", SET_SYSTEM_PROP leaves car.j10 empty, as checked below.
        app.sendBroadcast(new Intent("android.car.action.SET_SYSTEM_PROP").putExtra("key", "car.j10")); // no value
        app.sendBroadcast(new Intent("android.car.action.SET_SYSTEM_PROP")
                .putExtra("key", "persist.sys.locale").putExtra("value", "de-DE"));
        assertTrue(CarHost.runUntil(10000, () -> "de-DE".equals(SystemProperties.get("persist.sys.locale"))));
        assertEquals("", SystemProperties.get("car.j10"));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertNotNull(CarHost.awaitMcu(10000, 0x4B, 0x21, 0x0C)); // German

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        byte[] time = CarHost.awaitMcu(10000, 0x05); // the ARM's clock goes to the MCU
        assertNotNull(time);
        // The year comes from bytes 1 and 2, high byte first. The & 0xFF keeps a byte above 0x7F
        // from sign-extending into a negative int.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), (time[1] & 0xFF) << 8 | (time[2] & 0xFF));
        // persist.car.installed is empty before this boot broadcast and becomes "true" after it.
        assertEquals("", SystemProperties.get("persist.car.installed"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // first boot: now installed
        assertTrue(CarHost.runUntil(10000, () -> "true".equals(SystemProperties.get("persist.car.installed"))));

        // A connected Wi-Fi NetworkInfo sets the Wi-Fi property to "true", and the disconnected
        // one below sets it to "false".
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        assertTrue(CarHost.runUntil(10000, () -> "true".equals(SystemProperties.get(MainProp.PROP_WIFI_CONNECTED))));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        assertTrue(CarHost.runUntil(10000, () -> "false".equals(SystemProperties.get(MainProp.PROP_WIFI_CONNECTED))));

        // Drains activities already started, so the next one found comes from ONE_KEY_CLEAN.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) { }
        app.sendBroadcast(new Intent("android.car.action.ONE_KEY_CLEAN")); // the receiver goes on after it (MCU_KEY below)
        Intent[] assistant = new Intent[1];
        assertTrue(CarHost.runUntil(10000, () -> (assistant[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("android.car.action.app.APP_ASSISTANT", assistant[0].getAction());

        // arg_int 0x10 goes to the MCU after 0x03. BEEP sends 0x03 with 0x32.
        app.sendBroadcast(new Intent("android.car.action.MCU_KEY").putExtra("arg_int", 0x10));
        assertNotNull(CarHost.awaitMcu(10000, 0x03, 0x10));
        app.sendBroadcast(new Intent("android.car.action.BEEP"));
        assertNotNull(CarHost.awaitMcu(10000, 0x03, 0x32));

        // With the call state set to OFFHOOK, the phone-state broadcast sends the 0x86 frame and
        // sets the talking flag.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertNotNull(CarHost.awaitMcu(10000, 0x86, 0x10, 0x01, 0x01));
        assertTrue(GlobalValue.getMainInfo().isPhoneTalking());

        // "__what" names the request to forward, here request.pt.canbus_cmd. Its bytes reach the
        // MCU as in J08: 0x60 0x01 then 0x21 0x22.
        app.sendBroadcast(new Intent("android.car.action.REQUEST_TO_CAR_SERVICE")
                .putExtra("__what", "request.pt.canbus_cmd").putExtra("arg_byte_array", new byte[] {0x21, 0x22}));
        assertNotNull(CarHost.awaitMcu(10000, 0x60, 0x01, 0x21, 0x22));

        app.sendBroadcast(new Intent("android.car.action.NOTIFY_ARM_STATE")); // no state: ignored
        app.sendBroadcast(new Intent("android.car.action.NOTIFY_ARM_STATE").putExtra("arm_state", 1));
        assertArrayEquals(new byte[] {0x01, 0x1C, 0x01}, CarHost.awaitMcu(10000, 0x01, 0x1C));
        CarHost.run(200);
        // A single 0x01 0x1C frame, carrying state 1, shows that the broadcast without arm_state
        // sent nothing.
        assertEquals(1, CarHost.mcu.received().stream().filter(c -> c[0] == 0x01 && c[1] == 0x1C).count());
    }
}
