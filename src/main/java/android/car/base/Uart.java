/*
 * Wraps one serial port: open builds a SerialPort on the given path and baud rate with flags 0,
 * the stream getters expose its I/O, and close releases it and nulls the field so isOpen turns
 * false.
 */
package android.car.base;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uart {
    private SerialPort mPort;

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public boolean open(String path, int baudrate) throws SecurityException, IOException {
        mPort = new SerialPort(new File(path), baudrate, 0);
        return isOpen();
    }

    public void close() {
        if (isOpen()) {
            mPort.close();
            mPort = null;
        }
    }

    public boolean isOpen() {
        return mPort != null;
    }

    /**
     * Requires a successful open first; with mPort null this throws NullPointerException.
     */
    public InputStream getInputStream() {
        return mPort.getInputStream();
    }

    public OutputStream getOutputStream() {
        return mPort.getOutputStream();
    }
}
