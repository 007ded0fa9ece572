/*
 * Stand-in for the vendor's native serial-port library (android_serialport_api.SerialPort, a JNI
 * class whose native part opens a tty, sets its baud rate and raw mode through termios, and hands
 * out streams on the descriptor). Used where that library is absent, e.g. on a
 * host where the MCU link is a pty (socat). It opens the device file for reading and writing; the
 * baud rate and flags are not applied, since a pty has no line speed and is configured raw by
 * whoever creates it.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class SerialPort {
    private final FileChannel mChannel;
    private final InputStream mInputStream;
    private final FileOutputStream mOutputStream;

    /**
     * Opens device read-write. Throws SecurityException when the file cannot be read or written,
     * IOException when it does not exist or opening fails.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists()) {
            throw new IOException("serial device not found: " + device);
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write permission on " + device);
        }
        // A channel, unlike FileInputStream, wakes a thread blocked in read when another thread
        // closes the port, as closing the native descriptor does. Writes go through a descriptor
        // of their own, since a channel's blocked read holds the lock that its writes need.
        mChannel = FileChannel.open(device.toPath(), StandardOpenOption.READ);
        mInputStream = Channels.newInputStream(mChannel);
        mOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Closes the device; both streams are closed with it.
     */
    public void close() {
        try {
            mChannel.close();
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
