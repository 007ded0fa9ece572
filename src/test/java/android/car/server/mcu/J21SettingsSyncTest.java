package android.car.server.mcu;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.CarServiceMain;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import android.os.SystemProperties;
import host.AudioHal;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Seen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J21 settings sync: FUN 49/4B/50 <-> data.set.* / data.factory.*; client changes -> MCU; syncArmConfig/setArmSetting -> audio parameters, properties, broadcasts, panel colour. */
@RunWith(CarHostRunner.class)
@Config(shadows = AudioHal.class)
public class J21SettingsSyncTest {
    private static int value(CarClient c, String key) {
        android.os.Bundle b = c.await(10000, "callback.dm.data_changed", x -> key.equals(x.getString("key")));
        return b == null ? -1 : b.getInt("value");
    }

    private static Intent broadcast(Application app, String action, int eq) {
        return Seen.broadcasts(app, action).stream().filter(i -> i.getIntExtra("data.set.audio.eq", -1) == eq)
                .findFirst().orElse(null);
    }

    @Test
    public void settingsFlowBothWaysAndDriveTheArmSide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        CarClient c = new CarClient("j21", "data.set.", "data.factory.");

        // MCU -> data store
        CarHost.mcu.send(0x49, 0x11, 0x05);
        assertEquals(5, value(c, "data.set.audio.eq_bass"));
        CarHost.mcu.send(0x4B, 0x26, 0x01);
        assertEquals(1, value(c, "data.set.system.backcar_cvbs_out"));
        CarHost.mcu.send(0x50, 0x10, 0x02);
        assertEquals(2, value(c, "data.factory.radio_area"));

        // client -> MCU, as McuSettingHelper sends each key; the MCU's own change was not echoed back
        CarHost.mcu.clear();
        c.request("request.dm.set_value", "key", "data.set.audio.eq_bass", "value", 7);
        assertNotNull(CarHost.awaitMcu(10000, 0x49, 0x11, 0x07));
        assertTrue(CarHost.mcu.received().stream().noneMatch(f -> standin.McuStandIn.startsWith(f, 0x49, 0x11, 0x05)));
        c.request("request.dm.set_value", "key", "data.set.fmout_value", "value", 0x00010005);
        assertNotNull(CarHost.awaitMcu(10000, 0x4B, 0xB4, 0x01, 0x00, 0x05));
        // a key without an MCU command sends nothing; with no AVDD node nor misc partition here the MCU still gets tft_avdd
        CarHost.mcu.clear();
        assertEquals(1, c.request("request.dm.set_value", "key", "data.set.unknown_key", "value", 1));
        c.request("request.dm.set_value", "key", "data.factory.tft_avdd", "value", 3);
        assertNotNull(CarHost.awaitMcu(10000, 0x50, 0x2C, 0x03));
        assertEquals(1, CarHost.mcu.received().stream().filter(f -> f[0] != 0x01).count()); // 01: heartbeat

        // ARM side: the stored settings were applied at the start (navigation mix level 5 -> 0.5), then each change
        assertTrue(AudioHal.parameters().contains("car_set_mix_vol=0.5"));
        c.request("request.dm.set_value", "key", "data.set.gps_mix_level", "value", 10);
        assertNotNull(CarHost.awaitMcu(10000, 0x4B, 0x30, 0x0A));
        assertTrue(CarHost.runUntil(10000, () -> AudioHal.parameters().contains("car_set_mix_vol=1.0")));

        // ARM side: properties
        CarHost.mcu.send(0x4F, 0x12, 'V', '1', '.', '2');
        assertTrue(CarHost.runUntil(10000, () -> "V1.2".equals(SystemProperties.get("car.mcu_version"))));
        c.request("request.dm.set_value", "key", "data.factory.brake_skip_third_video", "value", 0);
        assertTrue(CarHost.runUntil(10000, () -> "0".equals(SystemProperties.get("sys.skip.video"))));
        c.request("request.dm.set_value", "key", "data.factory.brake_skip_third_video", "value", 1);
        assertTrue(CarHost.runUntil(10000, () -> "1".equals(SystemProperties.get("sys.skip.video"))));

        // ARM side: the EQ broadcast goes out while a source plays, not for the MCU's init values
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(CarHost.runUntil(10000, () -> !Seen.broadcasts(app, "android.car.action.CAR_APP_INIT_COMPLETED").isEmpty()));
        CarHost.mcu.send(0x11, 0xA1, 0x01, 0x00, 0x00, 0x00); // MCU: radio plays
        assertTrue(CarHost.runUntil(10000, () -> !CarServiceMain.getAppManager().currentSourceIsNone()));
        CarHost.mcu.send(0x49, 0x10, 0x04, 0x00); // init value
        CarHost.mcu.send(0x49, 0x10, 0x03, 0x01); // user value
        assertTrue(CarHost.runUntil(10000, () -> broadcast(app, "android.car.action.EQ_SETTING_CHANGED", 3) != null));
        assertNull(broadcast(app, "android.car.action.EQ_SETTING_CHANGED", 4));

        // ARM side: panel colour; the panel_color service is not running here, so it is restarted
        c.request("request.dm.set_value", "key", "data.factory.panel_color_cfg", "value", "200,255,128,0");
        assertTrue(CarHost.runUntil(10000, () -> "panel_color".equals(SystemProperties.get("ctl.restart"))));
    }
}
