// Stand-in for the car's MCU, a device that is not rebuilt here. It sits on the far end of a pty
// pair (socat) whose near end persist.car.mcu_uart names, speaks the MCU frame format
// [AA][len][counter][content...][sum][55], answers the ARM's handshake, prints each frame it
// receives in hex and lets the start and the tests send frames as the MCU would.
package standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class McuStandIn {
    private final InputStream mIn;
    private final OutputStream mOut;
    private final List<byte[]> mReceived = new ArrayList<>();
    private int mCounter;
    public volatile boolean print = true;

    public McuStandIn(String ptyPath) throws IOException {
        mIn = new FileInputStream(ptyPath);
        mOut = new FileOutputStream(ptyPath);
        Thread t = new Thread(this::readLoop, "McuStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** Sends one frame with the given content (function bytes and data) to the ARM. */
    public synchronized void send(int... content) {
        byte[] frame = new byte[content.length + 5];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) (content.length + 2);
        frame[2] = (byte) (mCounter++);
        int sum = frame[1] + frame[2];
        for (int i = 0; i < content.length; i++) {
            frame[3 + i] = (byte) content[i];
            sum += content[i];
        }
        frame[content.length + 3] = (byte) sum;
        frame[content.length + 4] = 0x55;
        sendRaw(frame);
    }

    public synchronized void sendRaw(byte[] frame) {
        try {
            mOut.write(frame);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The contents (without head, length, counter, sum and tail) of the frames received so far. */
    public List<byte[]> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    /** Waits up to timeoutMs for a received frame whose content starts with the given bytes. */
    public byte[] waitFor(long timeoutMs, int... prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (byte[] c : received()) {
                if (startsWith(c, prefix)) return c;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void clear() {
        synchronized (mReceived) {
            mReceived.clear();
        }
    }

    public static boolean startsWith(byte[] c, int... prefix) {
        if (c.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if ((c[i] & 0xFF) != (prefix[i] & 0xFF)) return false;
        }
        return true;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X ", x));
        return sb.toString().trim();
    }

    private void readLoop() {
        byte[] buf = new byte[512];
        byte[] pending = new byte[0];
        try {
            int n;
            while ((n = mIn.read(buf)) > 0) {
                byte[] all = new byte[pending.length + n];
                System.arraycopy(pending, 0, all, 0, pending.length);
                System.arraycopy(buf, 0, all, pending.length, n);
                int pos = 0;
                while (pos < all.length) {
                    if (all[pos] != (byte) 0xAA) { pos++; continue; }
                    if (pos + 1 >= all.length) break;
                    int len = (all[pos + 1] & 0xFF) + 3;
                    if (pos + len > all.length) break;
                    byte[] frame = java.util.Arrays.copyOfRange(all, pos, pos + len);
                    pos += len;
                    onFrame(frame);
                }
                pending = java.util.Arrays.copyOfRange(all, pos, all.length);
            }
        } catch (IOException e) {
            // the pty closed
        }
    }

    private void onFrame(byte[] frame) {
        if (print) System.out.println("MCU <- " + hex(frame));
        byte[] content = java.util.Arrays.copyOfRange(frame, 3, frame.length - 2);
        synchronized (mReceived) {
            mReceived.add(content);
        }
        if (startsWith(content, 0x01, 0x03)) { // ArmOk: acknowledge, report the protocol, data init done
            send(0x11, 0x82, 0x01);
            send(0x11, 0xA0, 0x00, 0x01, 0x00, 0x01);
            send(0x21, 0x01, 0x00);
        }
    }
}
