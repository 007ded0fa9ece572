/*
 * Maps Android storage mount points to packed numeric storage ids, display names and volume states
 * for SD, USB and disc media. A platform helper, picked once at class load, turns a mount path
 * into a StorageInfo. It does this by reading a per-volume file under /dev/mount_info that gives
 * the block device's major,minor numbers and, for USB, a device path holding the port. An optional
 * remap table from config can then present one physical slot as another, while the actual id keeps
 * the physical one. Display names are built from the id and rewritten through a name-replacement
 * table read from a system property. Volume listing and state queries use StorageManager methods
 * found by reflection, which need setContext to have been called first.
 */
package android.car.utils;

import android.car.config.CarCfg;
import android.car.define.DeviceDefine;
import android.content.Context;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageHelper {
    static final boolean DEBUG = SystemProperties.getBoolean("persist.car.dbg_storage_helper", false);

    /**
     * Type codes stored in bits 16-23 of a storage id; STORAGE_UNKNOWN (0) makes
     * StorageInfo.isValid return false.
     */
    public static final int STORAGE_SDCARD = 1;
    public static final int STORAGE_USB = 2;
    public static final int STORAGE_DISC = 3;
    public static final int STORAGE_UNKNOWN = 0;

    /**
     * Default helper: derives storage ids from /dev/mount_info files and applies the remap table
     * read when it is constructed.
     */
    private static class StorageHelperPx5 extends HelperBase {
        private static final String TAG = "StorageHelperPx5";
        private static final String STORAGE_PATH = "/storage";
        private static final String SD_PRIFIX = "sdcard";
        private static final String USB_PRIFIX = "usb";
        private static final String DISC_PRIFIX = "disc";
        private static final String DEF_PRIMARY_STORAGE = "0";

        /**
         * Captures the USB port path that comes before a ':x.y/host' segment in a device path,
         * e.g. '/1-1.2:1.0/host' yields '1-1.2'.
         */
        private static Pattern sUsbPattern = Pattern.compile("/([\\w\\.-]+):[\\w\\.]+/host");

        /**
         * Minor-number span per disk: SCSI disks take 16 minors each and MMC 32, so minor / span
         * gives the disk and minor % span the partition.
         */
        private static final int SCSI_PART_COUNT = 16;
        private static final int MMC_PART_COUNT = 32;

        /**
         * Block device major numbers recognised by parseMountInfo; any other major leaves the
         * device type unknown.
         */
        private static final int MAJOR_MMC = 179;
        private static final int MAJOR_SCSI = 8;

        /**
         * One source=destination rule; a position holds an SD slot number in element 0, or the
         * full USB port path as integers.
         */
        static class RemapConfigItem {
            public int srcType;
            public int[] srcPos;
            public int dstType;
            public int[] dstPos;
        }

        /**
         * Per-mount parse result. The dev* and USB fields may be rewritten by a remap rule, while
         * the actual* fields keep what the block device reported. Each group is packed into its
         * own storage id.
         */
        static class MountInfo {
            public int devType = STORAGE_UNKNOWN;
            public int devIndex;
            public String usbPosName;
            public int[] usbIndexList;
            public int usbId;
            public int partIndex;
            public int storageId;
            public int actualDevType;
            public int actualDevIndex;
            public int actualPartIndex;
            public int actualStorageId;

            public MountInfo() {
            }
        }

        /**
         * Rules in config order; findRemapConfig returns the first that matches, so an earlier
         * rule shadows a later one with the same source.
         */
        ArrayList<RemapConfigItem> mRemapConfig = new ArrayList<>();

        private static StorageHelperPx5 INSTANCE;
        /**
         * Lazily created shared instance, so the remap table is parsed only once, when the
         * instance is first created.
         */
        public static HelperBase getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new StorageHelperPx5(TAG, STORAGE_PATH, SD_PRIFIX, USB_PRIFIX, DISC_PRIFIX, DEF_PRIMARY_STORAGE);
            }

            return INSTANCE;
        }

        protected StorageHelperPx5(String tag, String spRath, String sdPrifix,
                                   String usbPrifix, String discPrifix,
                                   String defPrimaryStorage) {
            super(tag, spRath, sdPrifix, usbPrifix, discPrifix, defPrimaryStorage);

            initRemapConfig();
        }

        /**
         * The factory config value takes priority, and the system property is read only when that
         * value is empty; with both empty no rule is loaded. Example: 'USB1-1.2=SD2;SD1=USB1-3'
         * gives two rules.
         */
        private void initRemapConfig() {
            String line = CarCfg.getString("data.factory.storage_remap", null);
            if (TextUtils.isEmpty(line)) {
                line = SystemProperties.get("persist.car.storage_remap");
            }

            if (TextUtils.isEmpty(line)) {
                return;
            }

            String[] list = line.split(";");
            for (String item : list) {
                try {
                    // A malformed entry, such as a non-numeric USB position that makes parseInt
                    // throw, is logged and skipped without dropping the other entries.
                    parseRemapConfigItem(mRemapConfig, item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Fills either the source or the destination half of a rule and reports whether that half
         * is usable. Text not starting with USB or SD leaves the type unknown and the list null,
         * so it returns false.
         */
        private boolean parseRemapConfigTypePos(RemapConfigItem item, boolean issrc, String config) {
            if (TextUtils.isEmpty(config)) {
                return false;
            }

            // Upper-casing lets 'usb1-2' and 'sd1' pass the prefix checks below.
            config = config.trim();
            config = config.toUpperCase();

            int type = STORAGE_UNKNOWN;
            int[] list = null;
            if (config.startsWith("USB")) {
                type = STORAGE_USB;
                int[] usbList = parseUsbPosIndexList(config.substring("USB".length()));
                if (usbList == null) {
                    return false;
                }
                list = Arrays.copyOf(usbList, usbList.length);

            } else if (config.startsWith("SD")) {
                type = STORAGE_SDCARD;
                try {
                    list = new int[1];
                    // 'SD2' gives {2}; an empty or non-numeric suffix throws and is rejected here.
                    list[0] = Integer.parseInt(config.substring("SD".length()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (issrc) {
                item.srcType = type;
                item.srcPos = list;
            } else {
                item.dstType = type;
                item.dstPos = list;
            }
            return type != STORAGE_UNKNOWN && list != null;
        }

        private void parseRemapConfigItem(ArrayList<RemapConfigItem> list, String item) {
            if (TextUtils.isEmpty(item)) {
                return;
            }

            RemapConfigItem remap = new RemapConfigItem();
            // Limit 2 keeps any further '=' inside the destination text; an item without '=' is
            // ignored.
            String[] pair = item.split("\\=", 2);

            if (pair.length == 2) {
                boolean succ0 = parseRemapConfigTypePos(remap, true, pair[0]);
                boolean succ1 = parseRemapConfigTypePos(remap, false, pair[1]);
                // Both halves must parse, otherwise the half-filled rule is dropped.
                if (succ0 && succ1) {
                    list.add(remap);
                }
            }
        }

        /**
         * Returns the first rule whose source type equals the mount's current type. SD rules
         * compare only the slot number in srcPos[0]. USB rules need the whole port path to match
         * element by element at equal length, so {1,1,2} matches only a mount whose list is
         * exactly {1,1,2}.
         */
        private RemapConfigItem findRemapConfig(MountInfo info) {
            for (RemapConfigItem item : mRemapConfig) {
                if (item.srcType != info.devType || item.srcPos == null || item.srcPos.length == 0) {
                    continue;
                }

                if (item.srcType == STORAGE_SDCARD) {
                    if (item.srcPos[0] == info.devIndex) {
                        return item;
                    }
                } else if (item.srcType == STORAGE_USB) {
                    boolean match = true;
                    if (info.usbIndexList == null
                            || info.usbIndexList.length != item.srcPos.length) {
                        continue;
                    }

                    for (int i = 0; i < item.srcPos.length; i++) {
                        if (item.srcPos[i] != info.usbIndexList[i]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        return item;
                    }
                }
            }
            return null;
        }

        /**
         * Rewrites only the dev* and USB fields; the actual* fields and partIndex stay as read, so
         * actualStorageId still names the physical device after a remap.
         */
        private void patchMountInfo(MountInfo info) {
            RemapConfigItem item = findRemapConfig(info);
            if (item == null || item.dstPos == null || item.dstPos.length <= 0) {
                return;
            }

            // An SD target clears the USB identity, so the display name and the sort key fall back
            // to the slot number.
            if (item.dstType == STORAGE_SDCARD) {
                info.devType = STORAGE_SDCARD;
                info.devIndex = item.dstPos[0];
                info.usbId = 0;
                info.usbPosName = null;
                info.usbIndexList = null;
            } else if (item.dstType == STORAGE_USB) {
                info.devType = STORAGE_USB;
                info.usbIndexList = Arrays.copyOf(item.dstPos, item.dstPos.length);
                info.usbPosName = makeUsbPosName(info.usbIndexList);
                info.usbId = makeUsbPosId(info.usbIndexList);
                info.devIndex = 0;
            }
        }

        /**
         * Reads /dev/mount_info/<uuid>: line one is 'major,minor' and line two a device path
         * searched for the USB port. Any exception, such as a missing file or a non-numeric
         * number, skips the id computation, so storageId keeps its default 0; callers read the
         * filled-in info rather than the returned value.
         */
        private boolean readMountInfoByUUID(String uuid, MountInfo info) {
            String mountinfoFilePath = String.format(Locale.ROOT, "/dev/mount_info/%s", uuid);
            File mountinfoFile = new File(mountinfoFilePath);
            FileReader fr = null;
            try {
                fr = new FileReader(mountinfoFile);
                BufferedReader br = new BufferedReader(fr);
                String disks_info = br.readLine();
                String usb_info = br.readLine();
                parseMountInfo(disks_info, usb_info, info);

                // The remap must run before the ids are packed, so that storageId reflects the
                // rule while actualStorageId uses the untouched actual* fields.
                patchMountInfo(info);
                info.storageId = makeStorageId(info.devType, info.devIndex, info.partIndex);
                info.actualStorageId = makeStorageId(info.actualDevType, info.actualDevIndex, info.actualPartIndex);
            } catch (Exception e) {
                // missing or malformed mount info file
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return false;
        }

        /**
         * Splits a USB port path on '.' after turning '-' into '.', e.g. '1-1.2' becomes {1,1,2};
         * a non-numeric part throws NumberFormatException to the caller.
         */
        private static int[] parseUsbPosIndexList(String usb) {
            if (TextUtils.isEmpty(usb)) {
                return null;
            }
            String[] poslist = usb.replace('-', '.').replace('-', '.').split("\\.");
            int[] retlist = null;
            if (poslist != null) {
                retlist = new int[poslist.length];
                for (int i = 0; i < retlist.length; i++) {
                    retlist[i] = Integer.parseInt(poslist[i]);
                }
            }
            return retlist;
        }

        /**
         * Builds the short position name used in display names from element 0, then '-', then the
         * elements from index 2 on, with element 1 dropped and later elements joined without a
         * separator. Example: {1,1,2} gives '1-2'.
         */
        private static String makeUsbPosName(int[] usbIndexList) {
            if (usbIndexList == null || usbIndexList.length <= 0) {
                return null;
            }
            StringBuilder name = new StringBuilder(32);
            for (int i = 0; i < usbIndexList.length; i++) {
                if (i == 1) {
                    continue;
                }
                if (i == 2) {
                    name.append("-");
                }
                name.append(usbIndexList[i]);
            }
            return name.toString();
        }

        /**
         * Packs up to eight path elements into 4-bit fields from the top down, shifting element i
         * left by (7 - i) * 4, so {1,1,2} gives 0x11200000. DeviceSort uses it as the tie-breaker.
         */
        private int makeUsbPosId(int[] usbIndexList) {
            int id = 0;
            if (usbIndexList != null) {
                for (int i = 0; i < usbIndexList.length && i < 8; ++i) {
                    int index = usbIndexList[i] << ((7 - i) * 4);
                    id |= index;
                }
            }

            return id;
        }

        /**
         * Classifies the device by major number and derives the disk and partition from the minor;
         * returns true only for MMC or SCSI. Null or empty text, or a line without a comma,
         * returns false and leaves info unchanged.
         */
        private boolean parseMountInfo(String mountinfo, String usbinfo, MountInfo info) {
            if (!TextUtils.isEmpty(mountinfo)) {
                mountinfo = mountinfo.trim();
                String[] majorminor = mountinfo.split(",", 2);
                if (majorminor != null && majorminor.length == 2) {
                    int major = Integer.parseInt(majorminor[0].trim());
                    int minor = Integer.parseInt(majorminor[1].trim());
                    if (info != null) {
                        // MMC is treated as the single SD slot 1; '179,2' gives partition 2 % 32 =
                        // 2.
                        if (major == MAJOR_MMC) {
                            info.actualDevType = STORAGE_SDCARD;
                            info.devType = STORAGE_SDCARD;
                            info.actualDevIndex = 1;
                            info.devIndex = 1;
                            info.partIndex = minor % MMC_PART_COUNT;
                            info.actualPartIndex = info.partIndex;

                            return true;
                        }
                        if (major == MAJOR_SCSI) {
                            info.actualDevType = STORAGE_USB;
                            info.devType = STORAGE_USB;
                            // '8,19' gives disk 19 / 16 = 1 and partition 19 % 16 = 3.
                            info.actualDevIndex = minor / SCSI_PART_COUNT;
                            info.devIndex = info.actualDevIndex;
                            info.partIndex = minor % SCSI_PART_COUNT;
                            info.actualPartIndex = info.partIndex;

                            // When a port path is found, the USB identity replaces the disk
                            // number: devIndex becomes 0 while actualDevIndex keeps minor / 16.
                            // Partitions on different ports can then share a storageId and are
                            // told apart by usbId.
                            if (!TextUtils.isEmpty(usbinfo)) {
                                Matcher mc = sUsbPattern.matcher(usbinfo);
                                if (mc.find()) {
                                    if (mc.groupCount() > 0) {
                                        String uri = mc.group(1);
                                        info.usbIndexList = parseUsbPosIndexList(uri);
                                        info.usbPosName = makeUsbPosName(info.usbIndexList);
                                        info.usbId = makeUsbPosId(info.usbIndexList);
                                        info.devIndex = 0;
                                    }
                                }
                            }

                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * The primary volume directory '0' gets the fixed SD id 0x010000 without reading any file;
         * other directories go through the mount_info file of the same name.
         */
        private MountInfo getMountInfoFromMountDir(String mountDir) {
            if (TextUtils.isEmpty(mountDir)) {
                return null;
            }

            MountInfo info = new MountInfo();
            if (DEF_PRIMARY_STORAGE.equals(mountDir)) {
                info.storageId = makeStorageId(STORAGE_SDCARD, 0 , 0);
                return info;
            }

            readMountInfoByUUID(mountDir, info);

            return info;
        }

        /**
         * The external storage path itself maps to the primary directory name; any other path uses
         * its last element, e.g. '/storage/ABCD-1234' gives 'ABCD-1234'.
         */
        @Override
        StorageInfo getStorageInfoFromMountPoint(String fullPath) {
            if (TextUtils.isEmpty(fullPath)) {
                return null;
            }

            boolean isPrimary = TextUtils.equals(fullPath, EXTERNAL_PATH);
            String mountDir = isPrimary ? PRIMARY_STORAGE : new File(fullPath).getName();
            MountInfo info = getMountInfoFromMountDir(mountDir);
            if (info == null) {
                return null;
            }

            // A zero id means no mount info was recognised; the directory name is then shown
            // instead of a built name, and the returned info reports isValid false.
            boolean primaryFake = info.storageId == 0;
            String usbPosName = info.usbPosName;
            String showName = primaryFake ? mountDir : getStorageShowName(info.storageId, usbPosName);
            return new StorageInfo(info.storageId, info.actualStorageId, isPrimary, fullPath, mountDir, showName, info.usbId);
        }

        /**
         * Reduces a file path to its volume root; anything under the external path returns that
         * path. Under /storage the search for '/' starts at index 9, just past '/storage/', so
         * '/storage/ABCD-1234/Music/a.mp3' gives '/storage/ABCD-1234'. A path with no further
         * slash that is longer than '/storage' is returned whole; empty or relative paths give
         * null.
         */
        @Override
        String getMediaDeviceFromPath(String path) {
            if(path == null || path.isEmpty()) {
                return null;
            }
            if(path.charAt(0) != '/') {
                return null;
            }
            if(path.startsWith(EXTERNAL_PATH)) {
                return EXTERNAL_PATH;
            }
            if(path.startsWith(STORAGE_PATH)) {
                int index = path.indexOf('/', 9);
                if(index != -1) {
                    return path.substring(0, index);
                }
                if(path.length() > 8) {
                    return path;
                }
            }
            return null;
        }
    }

    /**
     * Uses the same constants and parsing as StorageHelperPx5; only the log tag differs.
     */
    private static class StorageHelperMtk8321 extends StorageHelperPx5 {
        private static final String TAG = "StorageHelperMtk8321";
        private static final String STORAGE_PATH = "/storage";
        private static final String SD_PRIFIX = "sdcard";
        private static final String USB_PRIFIX = "usb";
        private static final String DISC_PRIFIX = "disc";
        private static final String DEF_PRIMARY_STORAGE = "0";

        private static StorageHelperMtk8321 INSTANCE;
        public static HelperBase getInstance() {
            if (INSTANCE == null) {
                INSTANCE = new StorageHelperMtk8321();
            }

            return INSTANCE;
        }

        private StorageHelperMtk8321() {
            super(TAG, STORAGE_PATH, SD_PRIFIX, USB_PRIFIX, DISC_PRIFIX, DEF_PRIMARY_STORAGE);
        }
    }

    /**
     * Holds the per-platform naming constants and the two operations that StorageHelper's static
     * methods delegate to.
     */
    private abstract static class HelperBase {
        final String TAG;
        final String STORAGE_PATH;
        final String SD_PRIFIX;
        final String USB_PRIFIX;
        final String DISC_PRIFIX;
        final String PRIMARY_STORAGE;

        abstract StorageInfo getStorageInfoFromMountPoint(String fullPath);
        abstract String getMediaDeviceFromPath(String path);

        protected HelperBase(String tag, String spRath, String sdPrifix, String usbPrifix, String discPrifix, String defPrimaryStorage) {
            TAG = tag;
            STORAGE_PATH = spRath;
            SD_PRIFIX = sdPrifix;
            USB_PRIFIX = usbPrifix;
            DISC_PRIFIX = discPrifix;
            PRIMARY_STORAGE = defPrimaryStorage;
        }
    }

    /**
     * Must be initialised before TAG, since getTAG reads it and static initialisers run in text
     * order.
     */
    private static HelperBase mHelperBase = getHelper();
    static final String TAG = getTAG();
    public static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory().getPath();

    private static Method sMethodGetVolumeState;
    private static Method sMethodGetVolumePaths;
    private static StorageManager sStorageManager = null;
    private static Context sContext;
    private static Map<String, String> mReplaceName = new HashMap<>();
    private static HashMap<String, StorageInfo> sStorageInfoCache;
    public static DeviceSort sDeviceSort;

    /**
     * Orders mount paths by storage id ascending, then by usbId; each comparison re-reads the
     * mount info for both paths.
     */
    private static class DeviceSort implements Comparator<String> {
        public int compare(String o1, String o2){
            StorageInfo info1 = StorageHelper.getStorageInfoFromMountPoint(o1);
            StorageInfo info2 = StorageHelper.getStorageInfoFromMountPoint(o2);
            // Two USB partitions with the same partition number share an id once devIndex is 0, so
            // the port-derived usbId decides between them.
            int diff = info1.getStorageId() - info2.getStorageId();
            if (diff == 0) {
                diff = info1.usbId - info2.usbId;
            }
            return diff;
        }
    }

    static {
        // Display name replacements, e.g. persist.car.sto_name_replace=SDcard0=AVIN;SDcard1=SDCARD
        String line = SystemProperties.get("persist.car.sto_name_replace");
        // Entries without '=' are skipped, limit 2 keeps any further '=' in the replacement, and a
        // repeated key keeps its last value.
        if(!TextUtils.isEmpty(line)) {
            String[] item = line.split(";");
            for (String str : item) {
                if(TextUtils.isEmpty(str)) {
                    continue;
                }
                String[] name = str.split("\\=", 2);
                if(name.length == 2) {
                    mReplaceName.put(name[0], name[1]);
                }
            }
        }

        sStorageInfoCache = new HashMap<>(10);
        sDeviceSort = new DeviceSort();
    }

    public static void setContext(Context c) {
        sContext = c;
    }

    /**
     * Lazily fetches StorageManager and looks up its getVolumeState(String) and getVolumePaths()
     * by reflection. Before setContext is called it returns null and both handles stay null, so
     * state queries give null. Once the manager is set, the lookup is not repeated.
     */
    private static StorageManager getStorageManager() {
        if(sStorageManager == null) {
            try {
                if(sContext != null) {
                    sStorageManager = (StorageManager) sContext.getSystemService(Context.STORAGE_SERVICE);
                    sMethodGetVolumeState = sStorageManager.getClass().getMethod("getVolumeState", String.class);
                    sMethodGetVolumePaths = sStorageManager.getClass().getMethod("getVolumePaths");
                }
            } catch (Exception e) {
                Log.e(TAG, "getStorageManager fail! msg=" + e.getMessage());
            }
        }
        return sStorageManager;
    }

    public static boolean isExternalStorageMounted() {
        return isStorageMounted(EXTERNAL_PATH);
    }

    public static String getExternalStorageState() {
        return StorageHelper.getVolumeState(EXTERNAL_PATH);
    }

    /**
     * Returns the state string from StorageManager, or null when the reflective handle is missing
     * or the call throws.
     */
    public static String getVolumeState(String path) {
        StorageManager sm = getStorageManager();
        if(sMethodGetVolumeState != null) {
            try {
                return(String) sMethodGetVolumeState.invoke(sm, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null state counts as not mounted.
     */
    public static boolean isStorageMounted(String path) {
        return Environment.MEDIA_MOUNTED.equals(getVolumeState(path));
    }

    public static String[] getVolumeList() {
        String[] list = null;
        try {
            StorageManager sm = getStorageManager();
            if(sMethodGetVolumePaths != null) {
                try {
                    list =(String[]) sMethodGetVolumePaths.invoke(sm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Filters getVolumeList to volumes in MEDIA_MOUNTED state, keeping their order. Returns null
     * if the list is unavailable or anything throws, and an empty array if none are mounted.
     */
    public static String[] getMountedVolume() {
        String[] mounted = null;
        try {
            String[] list = getVolumeList();
            if(list == null) {
                return null;
            }
            mounted = new String[list.length];
            int cnt = 0;
            for(int i=0; i<list.length; i++) {
                if(Environment.MEDIA_MOUNTED.equals(getVolumeState(list[i]))) {
                    mounted[cnt++] = list[i];
                }
            }
            // Trims the array, sized for every volume, to the count actually filled.
            mounted = Arrays.copyOf(mounted, cnt);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mounted;
    }

    public static String getMediaDeviceFromPath(String path) {
        return mHelperBase.getMediaDeviceFromPath(path);
    }

    /**
     * Returns 0 for a null path and for mounts whose id has type 0, so 0 stands for unknown
     * storage.
     */
    public static int getStorageIdByPath(String fullPath) {
        if(fullPath == null) {
            return 0;
        }
        StorageInfo info = getStorageInfoFromMountPoint(fullPath);
        if(info != null && info.isValid()) {
            return info.getStorageId();
        }
        return 0;
    }

    /**
     * Makes the same checks as getStorageIdByPath, but returns the id from before any remap rule
     * was applied.
     */
    public static int getActualStorageIdByPath(String fullPath) {
        if(fullPath == null) {
            return 0;
        }
        StorageInfo info = getStorageInfoFromMountPoint(fullPath);
        if(info != null && info.isValid()) {
            return info.getActualStorageId();
        }
        return 0;
    }

    public static StorageInfo getStorageInfoFromMountPoint(String fullPath) {
        return mHelperBase.getStorageInfoFromMountPoint(fullPath);
    }

    private static String getStorageShowName(int id) {
        return getStorageShowName(id, null);
    }

    /**
     * Builds names such as 'SD1', 'USB1-2' or 'USB1-2p3'. Partitions 0 and 1 are left out, a USB
     * port name replaces the disk number when present, and the result goes through replaceName.
     * Example: id 0x020103 with port '1-2' gives 'USB1-2p3'.
     */
    private static String getStorageShowName(int id, String usbPosName) {
        int type = getStorageType(id);
        String typeshort = "Unknown";
        int disk = getStorageDevIdx(id);
        int part = getStoragePartIdx(id);
        switch(type) {
            case STORAGE_SDCARD:
                typeshort = "SD";
                break;
            case STORAGE_USB:
                typeshort = "USB";
                break;
            case STORAGE_DISC:
                typeshort = "DISC";
                break;
        }
        if(part == 0 || part == 1) {
            if(!TextUtils.isEmpty(usbPosName)) {
                return replaceName(String.format(Locale.ROOT, "%s%s", typeshort, usbPosName));
            }
            return replaceName(String.format(Locale.ROOT, "%s%d", typeshort, disk));
        }
        if(!TextUtils.isEmpty(usbPosName)) {
            return replaceName(String.format(Locale.ROOT, "%s%sp%d", typeshort, usbPosName, part));
        }
        return replaceName(String.format(Locale.ROOT, "%s%dp%d", typeshort, disk, part));
    }

    /**
     * Applies every replacement whose key prefixes the original name, in the map's iteration
     * order. SD keys match as plain prefixes, so SD1=SDCARD turns 'SD1p2' into 'SDCARDp2'. USB
     * keys need an exact match or the key followed by 'p', so a 'USB1' key leaves 'USB1-2' alone.
     * Keys with other prefixes are ignored.
     */
    private static String replaceName(String name) {
        if(TextUtils.isEmpty(name) == false) {
            String key;
            // keys are matched against the original name, replacements accumulate
            String replaced = name;
            Iterator<String> iter = mReplaceName.keySet().iterator();
            while(iter.hasNext()) {
                key = iter.next();
                if(name.startsWith(key)) {
                    if((key.startsWith("SD"))) {
                        replaced = replaced.replace(key, mReplaceName.get(key));
                    } else if((key.startsWith("USB"))) {
                        if(TextUtils.equals(name, key) || name.startsWith(key+"p")) {
                            replaced = replaced.replace(key, mReplaceName.get(key));
                        }
                    }
                }
            }
            name = replaced;
        }
        return name;
    }

    private static HelperBase getHelper() {
        // device 6 uses the MTK8321 helper
        if (DeviceDefine.DEVICE != 6) {
            return StorageHelperPx5.getInstance();
        }

        return  StorageHelperMtk8321.getInstance();
    }

    private static String getTAG() {
        return mHelperBase.TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // storageId 编码格式：[23:16]-类型， [15:8]-磁盘序号， [7:0]-分区序号
    // get/make id, devtype, devidx,partidx
    public static int getStorageDevIdx(int id) {
        return id>>8 & 0xff;
    }

    public static int getStoragePartIdx(int id) {
        return id & 0xff;
    }

    public static int getStorageType(int id) {
        return id>>16 & 0xff;
    }

    /**
     * Keeps only the low 8 bits of each field; STORAGE_USB, disk 1, partition 3 gives 0x020103.
     */
    private static int makeStorageId(int devType, int devId, int partId) {
        return (devType & 0xff) << 16 | (devId & 0xff) << 8 | (partId & 0xff);
    }

    /**
     * Immutable description of one mounted volume: storageId follows any remap rule and
     * actualStorageId the physical device, and the decoding getters use the same layout as
     * makeStorageId.
     */
    public static class StorageInfo {
        public final int storageId;
        public final int actualStorageId;
        public final boolean primary;
        public final String mountPoint;
        public final String storageName;
        public final String showName;
        public final int usbId;

        public StorageInfo(int id, int actualId, boolean primary, String mountPoint, String storageName, String showName) {
            this(id, actualId, primary, mountPoint, storageName, showName, 0);
        }

        public StorageInfo(int id, int actualId, boolean primary, String mountPoint, String storageName, String showName, int usbId) {
            this.storageId = id;
            this.actualStorageId = actualId;
            this.primary = primary;
            this.mountPoint = mountPoint;
            this.storageName = storageName;
            this.showName = showName;
            this.usbId = usbId;
        }

        public int getStorageId() {
            return storageId;
        }
        public int getType() {
            return storageId>>16 & 0xff;
        }
        public int getDevIdx() {
            return storageId>>8 & 0xff;
        }
        public int getPartIdx() {
            return storageId & 0xff;
        }
        /**
         * Only the type byte is checked, so primary storage (type SD, id 0x010000) is valid while
         * an unrecognised mount (id 0) is not.
         */
        public boolean isValid() {
            return getType() != 0;
        }
        public boolean isPrimary() {
            return primary;
        }
        public String getMountPoint() {
            return mountPoint;
        }
        public String getStorageName() {
            return storageName;
        }
        public String getShowName() {
            return showName;
        }
        public int getActualStorageId() {
            return actualStorageId;
        }
        public int getActualType() {
            return StorageHelper.getStorageType(actualStorageId);
        }
        public int getActualDevIdx() {
            return StorageHelper.getStorageDevIdx(actualStorageId);
        }
        public int getActualPartIdx() {
            return StorageHelper.getStoragePartIdx(actualStorageId);
        }
    }
}
