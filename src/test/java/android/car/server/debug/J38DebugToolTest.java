/*
 * Tests the debug tool overlay, which a client opens with request.debug.show_debug_tool. The test
 * finds the overlay by its log view, feeds MCU frames in both directions and counts the lines
 * logged. Filter changes go through the overlay's popup menus, which pick shows and clicks. The
 * field root is shared with pick and must be set before pick is first called. A save writes the
 * log text to the file named in the short message, and exit removes the window.
 */
package android.car.server.debug;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.R;
import android.car.server.main.GlobalValue;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import host.CarClient;
import host.CarHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J38: the debug tool overlay shows MCU frames, filters them by type, rx/tx and text, and saves them. */
@RunWith(host.CarHostRunner.class)
public class J38DebugToolTest {
    View root;

    @Test
    public void showsFiltersAndSavesFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        CarClient client = new CarClient("j38");
        client.request("request.debug.show_debug_tool");
        // Must run before any pick call, because pick reads its buttons from root.
        root = toolView(app);
        TextView log = root.findViewById(R.id.debug_tv_log);

        // CAN mode (the default): only canbus frames, without their header, both ways
        CarHost.mcu.send(0x01, 0x02, 0x01);
        // This frame and the 01 02 01 frame before it add no line, so the two lines awaited below
        // are the RX frame from 0x60 00 and the TX frame from canbus.
        CarHost.mcu.sendRaw(new byte[] {(byte) 0xAA, 0x03, (byte) 0x9D, 0x60, 0x00, 0x55}); // 6 bytes: no canbus data
        CarHost.mcu.send(0x60, 0x00, 0xAB, 0x11, 0x22);
        // The log below shows the sent 0xAA as AB.
        canbus(client, 0xAA, 0x10, 0x20);
        assertTrue(log.getText().toString(), CarHost.runUntil(10000, () -> lines(log) == 2));
        // Waits another 300 ms so that a stray third line would arrive before the count is checked
        // again.
        CarHost.run(300);
        assertTrue(log.getText().toString(), log.getText().toString().contains("RX: AB 11 22\n"));
        assertTrue(log.getText().toString(), log.getText().toString().contains("TX: AB 10 20\n"));
        assertEquals(2, lines(log));

        // MCU mode, received only, whole frames; then a two-line text filter
        pick(R.id.debug_btn_filter_type, R.id.menu_mcu);
        pick(R.id.debug_btn_filter_rxtx, R.id.menu_rx);
        root.findViewById(R.id.debug_btn_clear).performClick();
        ((EditText) root.findViewById(R.id.debug_edt_filter_text)).setText("01 02 01\nAB 11 22");
        CarHost.mcu.send(0x60, 0x05, 0x01);
        CarHost.mcu.send(0x01, 0x02, 0x01);
        CarHost.mcu.send(0x60, 0x00, 0xAB, 0x11, 0x22);
        canbus(client, 0xAA, 0x10, 0x20);
        assertTrue(CarHost.runUntil(10000, () -> lines(log) == 2));
        CarHost.run(300);
        String text = log.getText().toString();
        assertEquals(text, 2, lines(log));
        // In MCU mode whole frames are logged, so each line begins with the AA header rather than
        // the payload.
        assertTrue(text, text.startsWith("RX: AA ") && text.contains(" 01 02 01 ") && text.contains(" 60 00 AB 11 22 "));

        root.findViewById(R.id.debug_btn_save).performClick();
        TextView msg = root.findViewById(R.id.debug_tv_short_message);
        assertTrue(CarHost.runUntil(10000, () -> msg.getVisibility() == View.VISIBLE));
        // The message text is "Saved To:" followed by the path, so removing the prefix leaves the
        // file path.
        File saved = new File(msg.getText().toString().substring("Saved To:".length()));
        // The file holds exactly the log text, with nothing added.
        assertEquals(text, new String(Files.readAllBytes(saved.toPath())));

        root.findViewById(R.id.debug_btn_exit).performClick();
        assertNull(toolView(app));
    }

    /** Opens the button's popup menu and picks the item, as a user's tap would. */
    void pick(int button, int item) {
        root.findViewById(button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener the shadow captured with the chosen item, which skips showing the
        // menu.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // A pick also relabels the button with the item's title.
        assertEquals(menu.getMenu().findItem(item).getTitle().toString(), ((TextView) root.findViewById(button)).getText().toString());
    }

    static int lines(TextView log) {
        // The limit of -1 keeps the trailing empty string, so this counts newline characters:
        // "a\nb\n" gives 3 pieces and so 2 lines, and empty text gives 0.
        return log.getText().toString().split("\n", -1).length - 1;
    }

    static View toolView(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Null once the tool is closed, which the exit check relies on.
        for (View v : ((ShadowWindowManagerImpl) Shadows.shadowOf(wm)).getViews()) {
            if (v.findViewById(R.id.debug_tv_log) != null) return v;
        }
        return null;
    }

    static void canbus(CarClient client, int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        // Each int is narrowed to a byte, so values such as 0xAA can be passed without casts.
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        android.os.Bundle data = new android.os.Bundle();
        data.putByteArray("arg_byte_array", b);
        // Sent synchronously on the client's car connection as the arg_byte_array of
        // request.pt.canbus_cmd; the program logs it as TX.
        client.car.requestSync("request.pt.canbus_cmd", 0, 0, null, data, 0);
    }
}
