/*
 * Sends request.main.* requests through a CarClient and checks each one's effect. Effects show up
 * as a frame the MCU receives, a flag in GlobalValue.MainInfo, the audio or activity manager's
 * state, or a reply value. The mcu helper waits for one expected frame and then clears the
 * received list, so each check only sees frames caused after the previous one. The second half
 * sends request.main.client_request with various keys. Keys the service knows produce frames or
 * state changes, and an unknown key is passed back to clients as callback.main.on_client_request.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.app.ActivityManager;
import android.app.Application;
import android.car.base.CarDataManager.DataType;
import android.car.server.main.GlobalValue;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import host.CarClient;
import host.CarHost;
import host.CarHostRunner;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J06: request.main.* and request.main.client_request's sub-requests, each with its effect. */
@RunWith(CarHostRunner.class)
public class J06MainRequestTest {
    /**
     * Assigned in the test before clientRequest is called.
     */
    private CarClient client;

    /**
     * Wraps a key and an int in the bundle that client_request reads, together with an empty
     * nested "bundle".
     */
    private int clientRequest(String key, int argInt) throws Exception {
        Bundle b = CarClient.bundle("key", key, "arg_int", argInt);
        b.putBundle("bundle", new Bundle());
        return client.car.requestSync("request.main.client_request", 0, 0, null, b, 0);
    }

    /** Waits for the MCU stand-in to receive the frame the last request should cause. */
    private static void mcu(int... content) {
        // The expected bytes serve as the failure message. Clearing afterwards keeps this frame
        // from satisfying a later wait for the same content.
        assertNotNull(Arrays.toString(content), CarHost.awaitMcu(10000, content));
        CarHost.mcu.clear();
    }

    @Test
    public void mainRequestsHaveTheirEffects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        // Requests are sent only after MCU init, up to 10000.
        assertTrue(CarHost.runUntil(10000, info::isMcuInit));
        // The filter lets on_client_request actions through, which is needed for the last step.
        client = new CarClient("j06", "callback.main.on_client_request");

        // the MCU reports power on; the screen follows the user flag
        CarHost.mcu.send(0x01, 0x01, 0x01);
        mcu(0x04, 0x05, 0x01);
        assertTrue(info.isLcdOn());
        client.request("request.main.turn_off_screen");
        mcu(0x04, 0x05, 0x00);
        assertFalse(info.isLcdOn());
        client.request("request.main.turn_on_screen");
        mcu(0x04, 0x05, 0x01);
        // Each switch flips the backlight: the first from on to off (0x00), the second back to on
        // (0x01).
        client.request("request.main.switch_screen_backlight");
        mcu(0x04, 0x05, 0x00);
        client.request("request.main.switch_screen_backlight");
        mcu(0x04, 0x05, 0x01);

        // car key MUTE (7) as a click: without an audio IC the MCU is asked to mute (MCU key 52)
        client.request("request.main.send_car_key", "arg_int", 7, "arg_int1", 3);
        mcu(0x03, 52);
        // send_mcu_key returns 1 and passes the key to the MCU as given, after 0x03.
        assertEquals(1, client.request("request.main.send_mcu_key", "arg_int", 0x20));
        mcu(0x03, 0x20);
        // arg_int goes into the last byte of the 0x01 0x17 frame. The client_request below sends 0
        // and gets 0x00.
        client.request("request.main.temp_mute", "arg_int", 1);
        mcu(0x01, 0x17, 0x01);
        client.request("request.main.notify_mcu_arm_state", "arg_int", 2);
        mcu(0x01, 0x1C, 0x02);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        client.request("request.main.set_mute", "arg_boolean", true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        client.request("request.main.set_mute"); // no value: nothing changes
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        client.request("request.main.set_mute", "arg_boolean", false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        client.request("request.main.set_disable_key", "arg_boolean", true);
        assertTrue(info.isDisableKey());
        client.request("request.main.set_in_updating", "arg_int", 1);
        assertTrue(info.isUpdating());
        client.request("request.main.set_in_updating", "arg_int", 0);
        assertFalse(info.isUpdating());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        client.request("request.main.force_stop_package", "package_name", "com.example.navi");
        // Only the other package ends up force-stopped. The request does not stop the app's own
        // package.
        client.request("request.main.force_stop_package", "package_name", app.getPackageName());
        assertTrue(Shadows.shadowOf(am).isPackageForceStopped("com.example.navi"));
        assertFalse(Shadows.shadowOf(am).isPackageForceStopped(app.getPackageName()));

        assertEquals(2, client.request("request.main.get_version"));

        // client_request: known keys act; any other key goes to the clients as on_client_request
        clientRequest("request.main.temp_mute", 0);
        mcu(0x01, 0x17, 0x00);
        // arg_int 5 appears as the frame's last byte.
        clientRequest("data.factory.panel_study", 5);
        mcu(0x4B, 0x1E, 0x00, 0x05);
        clientRequest("state.main.update", 1);
        assertTrue(info.isUpdating());
        // arg_int packs two values: (2 << 8) | 9 is 0x0209. The high byte 2 and the low byte 9 go
        // into the frame, and the stored gain array gets 9 at index 2 with 5 everywhere else.
        clientRequest("request.factory.audio.sound_gain", (2 << 8) | 9);
        mcu(0x49, 0x54, 0x02, 0x09);
        Bundle gain = CarClient.bundle("key", "data.factory.audio.sound_gain", "type", DataType.BYTE_ARRAY.ordinal());
        client.car.requestSync("request.dm.get_value", 0, 0, null, gain, 0);
        assertArrayEquals(new byte[] {5, 5, 9, 5, 5, 5, 5, 5, 5}, gain.getByteArray("value"));
        clientRequest("request.video_arm_request.exit_back_view", 0);
        mcu(0x37, 0x10);
        clientRequest("request.tv.request.exit_search", 0);
        mcu(0x39, 0x17, 0x01);
        // None of the known keys above reached the client as an action.
        assertTrue(client.actions().isEmpty());
        clientRequest("j06.custom", 42);
        // The unknown key arrives with its key and arg_int unchanged.
        Bundle got = client.await(10000, "callback.main.on_client_request", b -> true);
        assertEquals("j06.custom", got.getString("key"));
        assertEquals(42, got.getInt("arg_int"));
    }
}
