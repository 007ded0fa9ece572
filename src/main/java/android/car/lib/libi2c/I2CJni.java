/*
 * Declares native entry points for I2C device access. native_open takes a port and open flags and
 * returns a descriptor, which the read, write and close calls take as their fd argument. The _mtk
 * variants and native_setI2cDma_mtk are separate native routines beside the plain read and write
 * calls.
 */
package android.car.lib.libi2c;

public class I2CJni {
    /**
     * Flag values meant to be passed, combined, as the flags argument of native_open.
     */
    public static final int O_RDONLY = 0x00000000;
    public static final int O_WRONLY = 0x00000001;
    public static final int O_RDWR = 0x00000002;
    public static final int O_APPEND = 0x00000008;
    public static final int O_CREAT = 0x00000100;
    public static final int O_TRUNC = 0x00000200;
    public static final int O_EXCL = 0x00000400;
    public static native int native_open(int port, int flags);

    public static native int native_close(int fd);

    public static native int native_setSlaveAddr(int slaveAddr, int replace, boolean is_old);

    public static native int native_setDebug(int debug);

    public static native int native_readData(int fd, int immediate, byte[] buf);

    public static native int native_readData_mtk(int fd, int immediate, byte[] buf);

    public static native int native_writeData(int fd, int immediate, byte[] buf);

    public static native int native_writeData_mtk(int fd, int immediate, byte[] buf);

    public static native int native_writeAndReadData(int fd, int immediate,byte[] buf,int size,byte[] rev);

    public static native int native_setI2cDma_mtk(int enable);
}
