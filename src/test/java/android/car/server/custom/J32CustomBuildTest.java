package android.car.server.custom;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.car.server.R;
import android.car.server.car_original.cusp.CuspGpsVolumeDialog;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import host.Dump;
import host.Seen;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J32 custom builds: KaiYue patch, Haoqida headrest switch, original back car and the CUSP GPS-volume dialog. */
@RunWith(CarHostRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class J32CustomBuildTest {
    @BeforeClass
    public static void build() {
        CarHost.bootProps = Map.of("ro.car.customid", "kaiyue",
                "car.enable_hqd_headrest", "true",
                "car.enable_car_original", "true");
    }

    private static List<String> started(Application app) {
        List<String> r = new ArrayList<>();
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            r.add(i.getComponent().flattenToShortString());
        }
        return r;
    }

    @Test
    public void customBuildsFollowTheirProperties() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));

        // KaiYue on an 800x480 panel: no notification icon, no multi-window
        assertEquals("false", SystemProperties.get("persist.car.show_notify_icon"));
        assertEquals("false", SystemProperties.get("persist.car.support_multi_win"));
        // Haoqida headrest asked for, but its /proc/ziqi nodes are not on this device: no bean
        assertFalse(Dump.car().contains("hqd_manager"));

        // original back car: the back car goes to the original camera app
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(CarHost.runUntil(10000, () -> !Seen.broadcasts(app, "android.car.action.CAR_APP_INIT_COMPLETED").isEmpty()));
        started(app);
        CarHost.mcu.send(0x38, 0x01, 0x01);
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isInBackCar()));
        CarHost.run(500);
        assertEquals(List.of("android.car.app.video_original/.OriginalSpecial"), started(app));
        CarHost.mcu.send(0x38, 0x01, 0x00);
        assertTrue(CarHost.runUntil(10000, () -> !GlobalValue.getMainInfo().isInBackCar()));
        // the car's camera type is not 2: the head unit's own back car app again
        new CarClient("j32", "none.").request("request.dm.set_value", "key", "data.car_original.back_car_state", "value", 1);
        started(app);
        CarHost.mcu.send(0x38, 0x01, 0x01);
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isInBackCar()));
        CarHost.run(500);
        assertEquals(List.of("android.car.app.video/.ModeBackCar"), started(app));

        // CUSP GPS volume dialog, built on the main thread (Robolectric lays out no window on the
        // event thread): it sends the stored volume (1); the user drags it up; it hides 3 s after the release
        CarHost.mcu.clear();
        new CuspGpsVolumeDialog(app).sendShowEvent();
        assertNotNull(CarHost.awaitMcu(10000, 0xF1, 0x91, 0x01));
        assertTrue(CarHost.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = dialog.findViewById(R.id.seekbar);
        assertEquals(0, bar.getProgress());
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() * 3 / 4f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        int volume = bar.getProgress() + 1;
        assertTrue(volume > 10);
        assertNotNull(CarHost.awaitMcu(10000, 0xF1, 0x91, volume));
        assertEquals(volume, DataManager.getInstance().getInt("data.car_original.gps_volume", 0));
        assertTrue(CarHost.runUntil(10000, () -> !dialog.isShowing()));
        // the broadcast builds the program's own dialog, which sends the stored volume
        CarHost.mcu.clear();
        app.sendBroadcast(new Intent("android.car.action.SHOW_GPS_VOLUME_DIALOG"));
        assertNotNull(CarHost.awaitMcu(10000, 0xF1, 0x91, volume));
    }
}
