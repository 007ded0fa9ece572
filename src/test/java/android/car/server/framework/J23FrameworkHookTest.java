/*
 * Plays the customised framework against the service through the car_proxy calls and checks what
 * each hook returns and what it causes. After power-on and boot it covers, in order: the
 * activity-start gate during back car, resumed-activity tracking, process deaths, key
 * interception, audio-focus checks and sound effects. The MCU frames the service sends are cleared
 * before each section and awaited by their leading bytes. The helpers died, key and afCheck pack
 * one Bundle each for a car_proxy request and return its int result.
 */
package android.car.server.framework;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import host.AudioHal;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Seen;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.McuStandIn;

/** J23: the customised framework's hooks through "car_proxy" (FrameworkManager's callback). */
@RunWith(CarHostRunner.class)
@Config(shadows = AudioHal.class)
public class J23FrameworkHookTest {
    /**
     * The radio activity, used both as a start request and as the start expected once back car
     * ends.
     */
    static final ComponentName RADIO = new ComponentName("com.navimods.radio", "com.navimods.radio.RadioActivity");

    @Test
    public void frameworkCallsReachTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.powerOn());
        assertEquals("car_service", CarHost.carProxy.clientName);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(CarHost.runUntil(10000,
                () -> !Seen.broadcasts(app, "android.car.action.CAR_APP_INIT_COMPLETED").isEmpty()));
        // The result is dropped so that later calls report only the activities started after this
        // point, as the empty-list check further down relies on.
        Seen.activities(app);
        CarHost.mcu.clear();

        // activity-start gate
        assertEquals(1, CarHost.activityStarting(new ComponentName("com.android.settings", "com.android.settings.Settings")));
        assertEquals(1, CarHost.activityStarting(RADIO)); // a source the MCU is not on: the MCU is asked, the UI goes first
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x01, 0x00));
        CarHost.mcu.send(0x38, 0x01, 0x01); // back car
        assertTrue(CarHost.runUntil(10000, info::isInBackCar));
        assertEquals(0, CarHost.activityStarting(RADIO));
        assertEquals(1, CarHost.activityStarting(new ComponentName("android.car.app.video", "android.car.app.video.ModeBackCar")));
        CarHost.mcu.clear();
        CarHost.mcu.send(0x38, 0x01, 0x00); // back car over: the refused source comes back
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x01, 0x00));
        assertTrue(CarHost.runUntil(10000, () -> Seen.activities(app).contains("com.navimods.radio/.RadioActivity")));
        // The current source also has to settle on the radio's value, not only the activity start.
        assertTrue(CarHost.runUntil(10000, () -> DataManager.getInstance().getInt("state.app.cur_source", -1) == 65536));

        // resumed activities: the navigation app's pid goes to the audio HAL, the MCU hears the app
        CarClient client = new CarClient("j23", "callback.main.on_source_changed");
        client.request("request.dm.set_value", "key", "data.set.gps_app", "value", "com.nav.map/.Main");
        // The resume below is compared with the stored navigation app, so the value has to be in
        // the data manager before it is reported.
        assertTrue(CarHost.runUntil(10000, () -> "com.nav.map/.Main".equals(
                DataManager.getInstance().getString("data.set.gps_app", null))));
        CarHost.mcu.clear();
        CarHost.activityResumed("com.nav.map", "com.nav.map.Main", 4321, 7);
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x06, 0x06)); // navigation in front
        assertTrue(AudioHal.parameters().contains("car_add_navi_pid=4321"));
        String dump = Dump.car("app_manager");
        // Both the pid and the task id from the resume report are kept by the app manager.
        assertTrue(dump, dump.contains("mGpsAppPid=4321"));
        assertTrue(dump, dump.contains("mResumedTaskId=7"));
        CarHost.activityResumed("android.car.app.media", "android.car.app.media.MediaMain", 4400, 8); // another source
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x01, 0x08));
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x08, 0x00, 0x00); // the MCU follows
        assertNotNull(client.await(10000, "callback.main.on_source_changed",
                b -> b.getInt("app_to") == 65555 && b.getInt("app_from") == 65536));
        // Source changed but nothing started, because the media activity was already in front.
        assertEquals(List.of(), Seen.activities(app)); // already in front: nothing started

        // a process death: only the current source's own process makes the MCU leave it
        CarHost.mcu.clear();
        // The navigation process dies first, then the current source's process; the count check
        // below proves that only the second one sent a 0x11 0xA1 frame.
        died("com.nav.map", 4321);
        died("android.car.app.media", 4400);
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x00, 0x08));
        assertEquals(1, CarHost.mcu.received().stream().filter(c -> McuStandIn.startsWith(c, 0x11, 0xA1)).count());

        // keys
        CarHost.mcu.clear();
        // With no event in the bundle the hook returns 1; a power key returns 2 before queueing
        // and -1 before dispatching; a back key up returns 0 and triggers the beep frame.
        assertEquals(1, key("request.to_car.intercept_key_before_queueing", null)); // no event
        assertEquals(2, key("request.to_car.intercept_key_before_queueing",
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER))); // a car key: the service takes it
        assertEquals(-1, key("request.to_car.intercept_key_before_dispatching",
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
        assertEquals(0, key("request.to_car.intercept_key_before_queueing",
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))); // to the system, with a beep
        assertNotNull(CarHost.awaitMcu(10000, 0x03, 0x32));

        // audio focus: refused to the navigation app only
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, afCheck("com.other.player"));
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, afCheck("com.nav.map"));

        // sound effect: an MCU beep
        CarHost.mcu.clear();
        Bundle effect = new Bundle();
        effect.putInt("effect_type", 3);
        // 0 is returned at once, and the beep arrives as an MCU frame afterwards.
        assertEquals(0, CarHost.carProxy.call("request.to_car.play_car_sound_effect", effect));
        assertNotNull(CarHost.awaitMcu(10000, 0x03, 0x32));
    }

    static void died(String process, int pid) throws Exception {
        Bundle b = new Bundle();
        b.putString("process_name", process);
        b.putInt("arg_pid", pid);
        // A fixed uid; only the process name and pid differ between calls.
        b.putInt("arg_uid", 10077);
        CarHost.carProxy.call("request.to_car.process_died", b);
    }

    static int key(String what, KeyEvent event) throws Exception {
        Bundle b = new Bundle();
        // A null event is allowed here, which is how the no-event case is sent.
        b.putParcelable("event", event);
        return CarHost.carProxy.call(what, b);
    }

    static int afCheck(String pkg) throws Exception {
        Bundle b = new Bundle();
        b.putString("pkg_name", pkg);
        return CarHost.carProxy.call("request.to_car.check_allow_req_af", b);
    }
}
