package android.car.server.mcu;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import android.os.Bundle;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Seen;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J20 media modes from the MCU (FUN 32-3E, 42-46, 80-91): app modes, state.video.*, on_mcu_request; request.video.* -> MCU. */
@RunWith(CarHostRunner.class)
public class J20MediaModeTest {
    private static Bundle changed(CarClient c, String key) {
        return c.await(10000, "callback.dm.data_changed", b -> key.equals(b.getString("key")));
    }

    /** The activities started since the last call, as short component names. */
    private static Set<String> started(Application app) {
        Set<String> r = new HashSet<>();
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            r.add(i.getComponent() != null ? i.getComponent().flattenToShortString() : i.toString());
        }
        return r;
    }

    @Test
    public void mcuMediaModesAndVideoRequests() throws Exception {
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        Application app = RuntimeEnvironment.getApplication();
        CarClient c = new CarClient("j20", "state.video.", "info.video.", "callback.main.on_");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // boot sync: MCU changes apply at once
        assertTrue(CarHost.runUntil(10000, () -> !Seen.broadcasts(app, "android.car.action.CAR_APP_INIT_COMPLETED").isEmpty()));
        started(app);

        // front view: state 1 with view mode 2
        CarHost.mcu.send(0x3E, 0x01, 0x01, 0x02);
        assertEquals(2, changed(c, "info.video.front_view_mode").getInt("value"));
        assertNotNull(c.await(10000, "callback.main.on_enter_app", b -> b.getInt("arg_int") == 524300));
        // V0 app modes: dropped while the MCU speaks protocol 1.1 or 2.0 (BT), applied after it reports 1.0
        CarHost.mcu.send(0x43, 0x01, 0x01);
        CarHost.mcu.send(0x11, 0xA0, 0x00, 0x02, 0x00, 0x00);
        CarHost.mcu.send(0x43, 0x01, 0x01);
        CarHost.mcu.send(0x11, 0xA0, 0x00, 0x01, 0x00, 0x00);
        CarHost.mcu.send(0x91, 0x01, 0x00);
        assertNotNull(c.await(10000, "callback.main.on_source_changed", b -> b.getInt("app_to") == 65539));
        CarHost.mcu.send(0x80, 0x01, 0x01);
        assertNotNull(c.await(10000, "callback.main.on_source_changed",
                b -> b.getInt("app_to") == 65555 && b.getInt("app_from") == 65539));
        assertNull(c.await(0, "callback.main.on_source_changed", b -> b.getInt("app_to") == 65537));
        assertEquals(Set.of("android.car.app.video/.ModeFrontView", "android.car.app.media/.MediaMain"), started(app));
        // DVD disc state, ID3 song name (UTF-8, then GBK when the bytes are not UTF-8), load progress
        CarHost.mcu.send(0x33, 0x10, 0x05);
        assertEquals(5, changed(c, "state.video.disc_state").getInt("value"));
        CarHost.mcu.send(0x32, 0x20, 0xA4, 0x06, 'S', 'o', 'n', 'g');
        assertEquals("Song", changed(c, "state.video.song_name").getString("value"));
        c.clear();
        CarHost.mcu.send(0x32, 0x20, 0xA4, 0x06, 0xC4, 0xE3, 0xBA, 0xC3);
        assertEquals("\u4f60\u597d", changed(c, "state.video.song_name").getString("value"));
        CarHost.mcu.send(0x32, 0x20, 0xAD, 0x05, 0x07, 0x00, 0x02);
        assertEquals(0x00020007, changed(c, "state.video.load_progress").getInt("value"));
        CarHost.mcu.send(0x32, 0x20, 0xBF, 0x08, 1, 2, 3, 4, 5, 6, 7, 8); // the eight ID3 encoding flags
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8},
                changed(c, "state.video.dvd_valid_encodeing").getIntArray("value"));
        // text encoding 0 (UTF-8) reported: a directory name is then read as UTF-8, not as GBK
        CarHost.mcu.send(0x32, 0x20, 0xB7, 0x03, 0x00);
        assertEquals(0, changed(c, "state.video.text_encoding").getInt("value"));
        CarHost.mcu.send(0x32, 0x20, 0xA0, 0x07, 0x00, 0x01, 0x00, 0x02, 0xE6, 0x97, 0xA5);
        assertEquals("\u65e5", changed(c, "state.video.dir_info.1.bundle").getBundle("value").getString("arg_string"));
        // iPod
        CarHost.mcu.send(0x32, 0x20, 0xD0, 0x00, 'T', 'r', 'k');
        assertEquals("Trk", changed(c, "state.video.ipod_item_name").getString("value"));
        // MCU requests reach clients as on_mcu_request
        CarHost.mcu.send(0x33, 0x20, 0x01);
        Bundle r = c.await(10000, "callback.main.on_mcu_request", b -> true);
        assertEquals("request.video_mcu_request.dvd_update_state", r.getString("key"));
        assertEquals(1, r.getInt("arg_int"));

        // client requests -> MCU frames
        CarHost.mcu.clear();
        assertEquals(0, c.request("request.video.select_dir", "arg_int", 0x0102));
        assertNotNull(CarHost.awaitMcu(10000, 0x32, 0x21, 0x30, 0x01, 0x02));
        assertEquals(1, c.request("request.video.send_touch_point", "type", 1, "point_x", 800, "point_y", 480));
        assertNotNull(CarHost.awaitMcu(10000, 0x32, 0x01, 0x01, 0x03, 0x20, 0x01, 0xE0));
        c.request("request.video.exit_tv_search");
        assertNotNull(CarHost.awaitMcu(10000, 0x39, 0x17, 0x01));
    }
}
