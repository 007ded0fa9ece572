package android.car.config;

import android.car.utils.FileUtils;
import android.util.Log;

import java.io.File;

/**
 * Read-only access to the factory configuration that the car service's DataManager keeps on disk,
 * for code that runs outside the service. Each factory key ("data.factory.") is one file named
 * after the key under /data/acme_factory/factory_set, with the shipped default in
 * /system/acme/factory_set. A saved value shadows the default, as in DataManager. DataManager
 * makes these files world-readable.
 */
public class CarCfg {
    private static final String TAG = "CarCfg";

    private static final String[] FACTORY_DIR_LIST = {"/data/acme_factory/factory_set",
            "/system/acme/factory_set"};

    private static File getLoadFile(String key) {
        for (String dir : FACTORY_DIR_LIST) {
            final File file = new File(dir, key);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The stored text of a STRING item, as DataManager writes it (raw, not JSON-quoted). def when
     * the key has no file or the file cannot be read.
     */
    public static String getString(String key, String def) {
        final File file = getLoadFile(key);
        if (file == null) {
            return def;
        }
        try {
            return FileUtils.readTextFile(file, 0, null);
        } catch (Exception e) {
            Log.e(TAG, "getString " + key + " failed: " + e);
        }
        return def;
    }
}
