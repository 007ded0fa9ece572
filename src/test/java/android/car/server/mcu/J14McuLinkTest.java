package android.car.server.mcu;

import static org.junit.Assert.*;

import android.car.server.CarServiceMain;
import android.car.server.data.DataManager;
import android.car.server.main.GlobalValue;
import host.CarHost;
import host.CarHostRunner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.McuStandIn;

/** J14: the MCU link: handshake, protocol version, data-init sync, heartbeat, write order, frame checks. */
@RunWith(CarHostRunner.class)
public class J14McuLinkTest {
    @Test
    public void linkHandshakeSyncAndFrameChecks() throws Exception {
        assertTrue(CarHost.runUntil(10000, () -> GlobalValue.getMainInfo().isMcuInit()));
        assertNotNull(CarHost.awaitMcu(10000, 0x21, 0x41, 0x00)); // data-init sync done
        assertNotNull(CarHost.awaitMcu(10000, 0x01, 0x04, 0x01)); // heartbeat

        List<String> sent = new ArrayList<>();
        for (byte[] c : CarHost.mcu.received()) sent.add(McuStandIn.hex(c));
        assertEquals("01 03", sent.get(0)); // ArmOk goes first, alone
        assertTrue(sent.contains("11 A0 00 01 00 01")); // the ARM's protocol version
        assertEquals("1.1", DataManager.getInstance().getString("info.main.mcu_protocol_version", null));
        // the write queue keeps the order: data-init start, the nine sound gains, data-init end
        int at = sent.indexOf("21 41 01");
        for (int mode = 0; mode < 9; mode++) {
            int next = sent.indexOf(String.format("49 54 %02X 05", mode));
            assertTrue("gain " + mode + " in order", next > at);
            at = next;
        }
        assertTrue(sent.indexOf("21 41 00") > at);

        DataManager dm = DataManager.getInstance();
        CarHost.mcu.send(0x0E, 0x05); // mcu type 5
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("mcu.type", 0) == 5));
        CarHost.mcu.sendRaw(b(0xAA, 0x04, 0x00, 0x0E, 0x07, 0x00, 0x55)); // bad checksum
        CarHost.mcu.sendRaw(b(0xAA, 0x06, 0x00, 0x0E, 0x08, 0x1C, 0x55)); // length says 9 bytes, has 7
        CarHost.mcu.send(0x06, 0x01, 0x01); // brake on: a good frame right after
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("state.main.brake", 0) == 1));
        assertEquals(5, dm.getInt("mcu.type", 0));
        CarHost.mcu.sendRaw(b(0x12, 0x55, 0xAA)); // noise before a frame
        CarHost.mcu.send(0x0E, 0x09);
        assertTrue(CarHost.runUntil(10000, () -> dm.getInt("mcu.type", 0) == 9));

        // clearing the write queue while frames wait in it (as sleep and ArmOk do): later frames still go out
        McuCore core = CarServiceMain.getMcuCore();
        for (int i = 0; i < 50; i++) core.postCmd(0, 0x01, 0x04, 0x01);
        core.clearSendQueue();
        core.postCmd(0, 0x0E, 0x0A);
        assertNotNull(CarHost.awaitMcu(10000, 0x0E, 0x0A));
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }
}
