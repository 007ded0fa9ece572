/*
 * Wraps StorageManager volume queries and mount and unmount calls behind reflection, resolving the
 * methods once in a static block and reading VolumeInfo and DiskInfo public fields through two
 * nested helpers. getVolumeList invokes getVolumes, then passes each returned object to
 * volumeInfoToStorageInfo, which reads the volume's fields and then its attached disk's fields
 * into an immutable StorageInfo. Most lookup and call failures are caught, printed as stack traces
 * and turned into null, zero or an empty list, so callers see missing data rather than exceptions.
 * Each instance fetches the StorageManager from its Context on first use and keeps it.
 */
package android.car.server.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A Helper class to obtain information from StorageManager's hidden APIs
 * through reflection.
 */
public class StorageVolumeHelper {
    private static final String TAG = StorageVolumeHelper.class.getSimpleName();
    private static final boolean DEBUG = SystemProperties.getBoolean("persist.car.dbg_storage_helper", false);

    /**
     * VolumeInfo's static constants
     */
    public static final int STATE_UNMOUNTED      = 0;
    /**
     * State codes compared against the int read from a volume's state field; both STATE_MOUNTED
     * and STATE_MOUNTED_READ_ONLY count as readable in StorageInfo.
     */
    public static final int STATE_CHECKING       = 1;
    public static final int STATE_MOUNTED        = 2;
    public static final int STATE_MOUNTED_READ_ONLY = 3;
    public static final int STATE_FORMATTING     = 4;
    public static final int STATE_EJECTING       = 5;
    public static final int STATE_UNMOUNTABLE    = 6;
    public static final int STATE_REMOVED        = 7;
    public static final int STATE_BAD_REMOVAL    = 8;

    /**
     * Type codes compared against the volume's type field; getPathForUser builds a path only for
     * TYPE_PUBLIC and TYPE_EMULATED.
     */
    public static final int TYPE_PUBLIC   = 0;
    public static final int TYPE_PRIVATE  = 1;
    public static final int TYPE_EMULATED = 2;
    public static final int TYPE_ASEC     = 3;
    public static final int TYPE_OBB      = 4;

    /**
     * Bit masks tested against mountFlags, so one value can carry both: mountFlags 3 is primary
     * and visible, while 2 is visible only.
     */
    public static final int MOUNT_FLAG_PRIMARY = 1 << 0;
    public static final int MOUNT_FLAG_VISIBLE = 1 << 1;

    /**
     * DiskInfo's static constants
     */
    public static final int FLAG_ADOPTABLE          = 1 << 0;
    /**
     * Bit masks tested against the disk's flags by isSd and isUsb; for example, a flags value of
     * 12 (8 + 4) makes both checks true.
     */
    public static final int FLAG_DEFAULT_PRIMARY    = 1 << 1;
    public static final int FLAG_SD                 = 1 << 2;
    public static final int FLAG_USB                = 1 << 3;

    /**
     * Get a specify class's field by name
     * @param clazz    A specify class
     * @param fieldName  Field's name
     * @return Field object, or null if it can not be found
     */
    private static Field getClassField(Class clazz, String fieldName) {
        try {
            // getField finds only public fields, inherited ones included; a missing or non-public
            // field throws, is caught, and yields null, which makes the matching getter return its
            // default.
            return clazz.getField(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolved once when the class loads and shared by all instances; a handle that could not be
     * found stays null, and the public methods check for that before invoking it.
     */
    private static Method sMethodGetVolumeState;
    private static Method sMethodGetVolumeList;
    private static Method sMethodGetVolumes;
    private static Method sMethodGetDisks;
    private static Method sMethodMount;
    private static Method sMethodUnmount;

    static {
        try {
            // These lookups run in sequence inside one try, so if one throws, the ones after it
            // are skipped and stay null; for example, if getVolumes is missing, mount and unmount
            // are also left null.
            sMethodGetVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
            sMethodGetVolumeList = StorageManager.class.getMethod("getVolumeList");
            sMethodGetVolumes = StorageManager.class.getMethod("getVolumes");
            sMethodGetDisks = StorageManager.class.getMethod("getDisks");
            sMethodMount = StorageManager.class.getMethod("mount", String.class);
            sMethodUnmount = StorageManager.class.getMethod("unmount", String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * This class contains the information about a volume and the disk it belongs to.
     *
     * For TYPE_EMULATED volumes the path returned by getPathForUser has the user id
     * appended to the volume path.
     */
    public static class StorageInfo {
        /**
         * Snapshot copied at conversion time; it does not follow later changes to the volume, and
         * the four disk fields are null or 0 when the volume has no disk object.
         */
        public final String id;
        public final int type;
        public final int mountFlags;
        public final int state;
        public final String fsUuid;
        public final String path;
        public final String fsLabel;
        public final String diskId;
        public final String sysPath;
        public final int diskFlags;
        public final String diskLabel;

        public StorageInfo(String id, int type, int mountFlags, int state,
                           String fsUuid, String path, String fsLabel,
                           String diskId, String sysPath,
                           int diskFlags, String diskLabel) {
            this.id = id;
            this.type = type;
            this.mountFlags = mountFlags;
            this.state = state;
            this.fsUuid = fsUuid;
            this.path = path;
            this.fsLabel = fsLabel;
            this.diskId = diskId;
            this.sysPath = sysPath;
            this.diskFlags = diskFlags;
            this.diskLabel = diskLabel;
        }

        public boolean isEmulated() {
            return type == TYPE_EMULATED;
        }

        public boolean isPrivate() {
            return type == TYPE_PRIVATE;
        }

        public boolean isPublic() {
            return type == TYPE_PUBLIC;
        }

        public boolean isPrimary() {
            // With mountFlags 2 this yields false while isVisible yields true.
            return (mountFlags & MOUNT_FLAG_PRIMARY) != 0;
        }

        public boolean isVisible() {
            return (mountFlags & MOUNT_FLAG_VISIBLE) != 0;
        }

        public boolean isMountedReadable() {
            // Read-only mounts count as readable here, but isMountedWritable accepts only the full
            // mounted state.
            return state == STATE_MOUNTED ||
                   state == STATE_MOUNTED_READ_ONLY;
        }

        public boolean isMountedWritable() {
            return state == STATE_MOUNTED;
        }

        public boolean isUnmounted() {
            return state == STATE_UNMOUNTED;
        }

        public File getPathForUser() {
            // Uses user id 0.
            return getPathForUser(0);
        }

        public File getPathForUser(int userId) {
            // Builds the path from the type: for an emulated volume with path "/storage/emulated"
            // and userId 10 the result is "/storage/emulated/10", while a public volume ignores
            // userId and returns its path unchanged.
            if (path == null) {
                return null;
            } else if (type == TYPE_PUBLIC) {
                /* Public storage uses the volume path as is */
                return new File(path);
            } else if (type == TYPE_EMULATED) {
                /* Emulated storage keeps a directory per user id under the volume path */
                return new File(path, Integer.toString(userId));
            } else {
                // Private and every other type, including unknown codes, get no path.
                return null;
            }
        }

        public boolean isSd() {
            // When the volume has no disk, diskFlags is 0, so both this check and isUsb return
            // false.
            return (diskFlags & FLAG_SD) != 0;
        }

        public boolean isUsb() {
            return (diskFlags & FLAG_USB) != 0;
        }

        @Override
        public String toString() {
            return "StorageInfo{" +
                    "id='" + id + '\'' +
                    ", type=" + type +
                    ", state=" + state +
                    ", fsUuid='" + fsUuid + '\'' +
                    ", path='" + path + '\'' +
                    ", fsLabel='" + fsLabel + '\'' +
                    ", diskId='" + diskId + '\'' +
                    ", sysPath='" + sysPath + '\'' +
                    ", diskFlags=" + diskFlags +
                    ", diskLabel='" + diskLabel + '\'' +
                    '}';
        }
    }

    /**
     * The Context is only used to look up the storage service; mStorageManager caches that lookup.
     */
    private Context mContext;
    private StorageManager mStorageManager;

    public StorageVolumeHelper(Context context) {
        mContext = context;
    }

    private StorageManager getStorageManager() {
        // Looked up on first use and then reused for every later call on this instance.
        if (mStorageManager == null) {
            mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        }
        return mStorageManager;
    }

    /**
     * Get a list of StorageInfo
     */
    public ArrayList<StorageInfo> getVolumeList() {
        // A fresh list is returned on every path, so callers get an empty list rather than null
        // when the method handle is missing or the call fails.
        final ArrayList<StorageInfo> storageInfos = new ArrayList<StorageInfo>();

        if (sMethodGetVolumes != null) {
            final StorageManager storageManager = getStorageManager();

            try {
                @SuppressWarnings("unchecked")
                final List<Object> volumes = (List<Object>) sMethodGetVolumes.invoke(storageManager);

                // If getVolumes returns null, this loop throws NullPointerException, which the
                // catch below absorbs, leaving the list empty; an exception partway through leaves
                // the entries added so far in the returned list.
                for (Object volume : volumes) {
                    StorageInfo info = volumeInfoToStorageInfo(volume);
                    // Only null input produces a null here, so this drops null elements from the
                    // volume list.
                    if (info != null) {
                        storageInfos.add(info);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "sMethodGetVolumes is null!");
        }

        return storageInfos;
    }

    @SuppressWarnings("All")
    private StorageInfo volumeInfoToStorageInfo(Object volumeInfo) {
        // Null input yields null so getVolumeList can skip the entry instead of adding an
        // all-default StorageInfo.
        if (volumeInfo == null) {
            return null;
        }

        final String id = VolumeInfoHelper.getId(volumeInfo);
        final int type = VolumeInfoHelper.getType(volumeInfo);
        final int mountFlags = VolumeInfoHelper.getMountFlags(volumeInfo);
        final int state = VolumeInfoHelper.getState(volumeInfo);
        final String fsUuid = VolumeInfoHelper.getFsUuid(volumeInfo);
        final String path = VolumeInfoHelper.getPath(volumeInfo);
        final String fsLabel = VolumeInfoHelper.getFsLabel(volumeInfo);

        // The disk object may be null, for example when the field is unreadable or the volume has
        // none, so each disk field below falls back to null or 0 rather than passing null to the
        // helper.
        final Object diskInfo = VolumeInfoHelper.getDisk(volumeInfo);

        final String diskId    = diskInfo != null ? DiskInfoHelper.getId(diskInfo) : null;
        final String sysPath   = diskInfo != null ? DiskInfoHelper.getSysPath(diskInfo) : null;
        final int diskFlags    = diskInfo != null ? DiskInfoHelper.getFlags(diskInfo) : 0;
        final String diskLabel = diskInfo != null ? DiskInfoHelper.getLabel(diskInfo) : null;

        return new StorageInfo(id, type, mountFlags, state, fsUuid, path, fsLabel, diskId, sysPath, diskFlags, diskLabel);
    }

    /**
     * Get volume's state
     */
    public String getVolumeState(String id) {
        // When the method handle is missing this returns null without logging, unlike mountVolume
        // and unmountVolume.
        if (sMethodGetVolumeState != null) {
            final StorageManager storageManager = getStorageManager();

            try {
                // The result is whatever string StorageManager reports; any invocation or cast
                // failure is caught and also ends in null, so null cannot tell a missing method
                // from a failed call.
                return (String) sMethodGetVolumeState.invoke(storageManager, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Mount the volume
     */
    public void mountVolume(String volId) {
        // Returns nothing and reports failures only through the log or a printed stack trace, so
        // callers must check the volume state afterwards to learn whether the mount happened.
        if (sMethodMount != null) {
            final StorageManager storageManager = getStorageManager();

            try {
                // The id is passed through unchanged; the mount request runs inside
                // StorageManager.
                sMethodMount.invoke(storageManager, volId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "sMethodMount is null!");
        }
    }

    /**
     * Unmount the volume
     */
    public void unmountVolume(String volId) {
        // Like mountVolume, this gives no result; callers learn the outcome only by querying the
        // state again.
        if (sMethodUnmount != null) {
            final StorageManager storageManager = getStorageManager();

            try {
                sMethodUnmount.invoke(storageManager, volId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "sMethodUnmount is null!");
        }
    }

    /**
     * Helper class to read the public fields of VolumeInfo through reflection.
     */
    private static class VolumeInfoHelper {
        /**
         * Each stays null if the class or the named public field cannot be found, and every getter
         * checks its field before reading.
         */
        private static Field sFieldId;
        private static Field sFieldType;
        private static Field sFieldMountFlags;
        private static Field sFieldDisk;
        private static Field sFieldState;
        private static Field sFieldFsUuid;
        private static Field sFieldFsLabel;
        private static Field sFieldPath;

        static {
            try {
                // If VolumeInfo cannot be loaded, the whole block is skipped and all fields stay
                // null, so every getter returns its default for every volume.
                final Class volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");

                sFieldId = getClassField(volumeInfoClass, "id");
                sFieldType = getClassField(volumeInfoClass, "type");
                sFieldMountFlags = getClassField(volumeInfoClass, "mountFlags");
                sFieldDisk = getClassField(volumeInfoClass, "disk");
                sFieldState = getClassField(volumeInfoClass, "state");
                sFieldFsUuid = getClassField(volumeInfoClass, "fsUuid");
                sFieldFsLabel = getClassField(volumeInfoClass, "fsLabel");
                sFieldPath = getClassField(volumeInfoClass, "path");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static String getId(Object volumeInfo) {
            if (sFieldId != null && volumeInfo != null) {
                try {
                    // A value that is not a String makes the cast throw; the catch turns that into
                    // null.
                    return (String) sFieldId.get(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public static int getType(Object volumeInfo) {
            if (sFieldType != null && volumeInfo != null) {
                try {
                    // getInt reads the primitive int field; on failure the default below is 0,
                    // which equals TYPE_PUBLIC.
                    return sFieldType.getInt(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return 0;
        }

        public static int getMountFlags(Object volumeInfo) {
            if (sFieldMountFlags != null && volumeInfo != null) {
                try {
                    return sFieldMountFlags.getInt(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 0 means neither primary nor visible.
            return 0;
        }

        public static int getState(Object volumeInfo) {
            if (sFieldState != null && volumeInfo != null) {
                try {
                    return sFieldState.getInt(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 0 equals STATE_UNMOUNTED, so an unreadable state looks like an unmounted volume.
            return 0;
        }

        public static Object getDisk(Object volumeInfo) {
            if (sFieldDisk != null && volumeInfo != null) {
                try {
                    // Returns the disk object as stored, which may itself be null;
                    // volumeInfoToStorageInfo handles both cases the same way.
                    return sFieldDisk.get(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public static String getFsUuid(Object volumeInfo) {
            if (sFieldFsUuid != null && volumeInfo != null) {
                try {
                    return (String) sFieldFsUuid.get(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public static String getFsLabel(Object volumeInfo) {
            if (sFieldFsLabel!= null && volumeInfo != null) {
                try {
                    return (String) sFieldFsLabel.get(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public static String getPath(Object volumeInfo) {
            if (sFieldPath != null && volumeInfo != null) {
                try {
                    return (String) sFieldPath.get(volumeInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * Helper class to read the public fields of DiskInfo through reflection.
     */
    private static class DiskInfoHelper{
        /**
         * Each stays null if DiskInfo or the named public field cannot be found, and the getters
         * then return null or 0.
         */
        private static Field sFieldId;
        private static Field sFieldFlags;
        private static Field sFieldLabel;
        private static Field sFieldSysPath;

        static {
            try {
                // A failure here skips all four lookups together, so the disk fields of every
                // StorageInfo become null or 0.
                final Class diskInfo = Class.forName("android.os.storage.DiskInfo");
                sFieldId = getClassField(diskInfo,"id");
                sFieldFlags = getClassField(diskInfo,"flags");
                sFieldLabel = getClassField(diskInfo,"label");
                sFieldSysPath = getClassField(diskInfo,"sysPath");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static String getId(Object diskInfo) {
            if (sFieldId != null && diskInfo != null) {
                try {
                    return (String) sFieldId.get(diskInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public static int getFlags(Object diskInfo) {
            if (sFieldFlags != null && diskInfo != null) {
                try {
                    // On failure the default below is 0, so isSd and isUsb both return false.
                    return sFieldFlags.getInt(diskInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return 0;
        }

        public static String getLabel(Object diskInfo) {
            if (sFieldLabel != null && diskInfo != null) {
                try {
                    return (String) sFieldLabel.get(diskInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public static String getSysPath(Object diskInfo) {
            if (sFieldSysPath != null && diskInfo != null) {
                try {
                    // Any read or cast failure is printed and the method falls through to return
                    // null.
                    return (String) sFieldSysPath.get(diskInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
