package android.car.utils;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * ioctl access by int file descriptor, for device nodes such as /dev/input/eventN.
 * <p>
 * open and close use the public ParcelFileDescriptor API. Android offers no Java call that passes
 * a buffer to ioctl (android.system.Os has only ioctlInt, without an argument), so ioctl itself is
 * a JNI binding, native_ioctl, whose library the platform provides. Without it, ioctl gives -1.
 */
public class IoctlHelper {
    private static final String TAG = "IoctlHelper";

    /**
     * The _IOC write direction, as in the kernel's asm-generic/ioctl.h.
     */
    public static final int IOC_WRITE = 1;

    /**
     * #define _IOC(dir,type,nr,size) (((dir) << 30) | ((size) << 16) | ((type) << 8) | (nr))
     */
    public static int IOC(int dir, int type, int nr, int size) {
        return (dir << 30) | (size << 16) | (type << 8) | nr;
    }

    /**
     * _IOW: the caller writes size bytes to the driver.
     */
    public static int IOW(int type, int nr, int size) {
        return IOC(IOC_WRITE, type, nr, size);
    }

    /**
     * flags are the open(2) access mode: 0 read-only, 1 write-only, 2 read-write. Returns the file
     * descriptor, which the caller must give back to close, or -1 on failure.
     */
    public static int open(String path, int flags) {
        final int mode;
        switch (flags & 0x3) {
            case 1:
                mode = ParcelFileDescriptor.MODE_WRITE_ONLY;
                break;
            case 2:
                mode = ParcelFileDescriptor.MODE_READ_WRITE;
                break;
            default:
                mode = ParcelFileDescriptor.MODE_READ_ONLY;
                break;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path), mode);
            // The descriptor is detached, so it stays open until close(fd).
            return pfd.detachFd();
        } catch (Exception e) {
            Log.e(TAG, "open " + path + " failed: " + e);
        }
        return -1;
    }

    /**
     * Returns 0 on success, -1 on failure.
     */
    public static int close(int fd) {
        if (fd < 0) {
            return -1;
        }
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "close " + fd + " failed: " + e);
        }
        return -1;
    }

    /**
     * Passes arg to the driver as the ioctl argument buffer; a read request fills it. Returns the
     * driver's result, or -1 on failure.
     */
    public static int ioctl(int fd, int request, byte[] arg) {
        try {
            return native_ioctl(fd, request, arg);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "ioctl: native library not loaded: " + e);
        }
        return -1;
    }

    private static native int native_ioctl(int fd, int request, byte[] arg);
}
