package android.car.server.input;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import host.CarClient;
import host.CarHost;
import host.InjectedInput;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J17: MCU keys, car keys from requests and broadcasts, framework keys through the touch-key config -> their actions. */
@RunWith(host.CarHostRunner.class)
@Config(shadows = InjectedInput.class)
public class J17KeyTest {
    @Test
    public void keysReachTheirActions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // boot sync: app switches apply at once
        CarHost.mcu.send(0x01, 0x02, 0x01);
        CarHost.mcu.send(0x01, 0x01, 0x01);
        assertTrue(CarHost.runUntil(10000, info::isLcdOn));
        CarClient client = new CarClient("j17", "callback.main.on_car_key", "callback.main.on_mcu_key");
        CarHost.mcu.clear();

        CarHost.mcu.send(0x03, 0x6C); // MCU BACK: an Android key
        assertEquals(List.of("D4", "U4"), await(2));
        SystemClock.sleep(150); // keys closer than 100 ms are taken as one
        CarHost.mcu.send(0x03, 0x27); // MCU RADIO: car key RADIO opens the radio
        assertNotNull(CarHost.awaitMcu(10000, 0x11, 0xA1, 0x01, 0x00));
        assertTrue(CarHost.runUntil(10000, () -> DataManager.getInstance().getInt("state.app.cur_source", 0) == 65536));
        SystemClock.sleep(150);
        CarHost.mcu.send(0x03, 0xA1); // dropped
        SystemClock.sleep(150);
        CarHost.mcu.send(0x03, 0x63); // no such key: handed to the clients
        assertNotNull(client.await(10000, "callback.main.on_mcu_key", b -> b.getInt("arg_int") == 0x63));
        assertEquals(List.of("callback.main.on_mcu_key"), client.actions());

        client.request("request.main.send_car_key", "arg_int", 2, "arg_int1", 3); // HOME click
        assertEquals(List.of("D3", "U3"), await(2));
        Intent carKey = new Intent("android.car.action.CAR_KEY").putExtra("arg_int", 35).putExtra("action", 3);
        app.sendBroadcast(carKey); // a car key no handler takes: handed to the clients
        assertNotNull(client.await(10000, "callback.main.on_car_key",
                b -> b.getInt("arg_int") == 35 && b.getInt("arg_int1") == 3));

        // touch-key config: the touch key driver's F1 becomes car key MENU
        assertEquals(0, frameworkKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)); // not mapped: the system's
        client.request("request.dm.set_value", "key", "data.factory.touch_key_cfg",
                "value", "{\"keys\":[{\"shortKey\":4,\"aliasKey\":" + (1000 + KeyEvent.KEYCODE_F1) + "}]}");
        assertTrue(CarHost.runUntil(10000, () -> frameworkKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1) == -1));
        assertEquals(-1, frameworkKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
        assertEquals(List.of("D82", "U82"), await(2));
    }

    /** The framework asks the service about a key before dispatching it (car_proxy). */
    static int frameworkKey(int action, int code) {
        Bundle args = new Bundle();
        args.putParcelable("event", new KeyEvent(action, code));
        args.putInt("policy_flags", 0);
        try {
            return CarHost.carProxy.call("request.to_car.intercept_key_before_dispatching", args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The next n injected key events as D/U + key code; they are taken off the list. */
    static List<String> await(int n) {
        assertTrue(CarHost.runUntil(10000, () -> InjectedInput.events.size() >= n));
        CarHost.run(100);
        List<String> r = new ArrayList<>();
        for (InputEvent e : InjectedInput.events) {
            KeyEvent k = (KeyEvent) e;
            r.add((k.getAction() == KeyEvent.ACTION_DOWN ? "D" : "U") + k.getKeyCode());
        }
        InjectedInput.events.clear();
        return r;
    }
}
