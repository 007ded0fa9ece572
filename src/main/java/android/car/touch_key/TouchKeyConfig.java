package android.car.touch_key;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Touch key configuration, kept as a JSON string in data.factory.touch_key_cfg:
 * <pre>
 * {"keys":[{"shortKey":2,"longKey":0,"aliasKey":1003}, ...],
 *  "slideKeys":[{"forwardKey":5,"backwardKey":6,"forwardAliasKey":0,"backwardAliasKey":0}, ...]}
 * </pre>
 * Key values are car keys (CarKeyDefine). An alias is the Android key (as a car key at or above
 * CarKeyDefine.KEY_ANDROID_BASE) that the touch key driver reports for the key; 0 means none.
 * Members not listed here are ignored.
 */
public class TouchKeyConfig {
    private static final String TAG = "TouchKeyConfig";

    /** A touch key: short press, optional long press. */
    public static class Key {
        public int shortKey;
        public int longKey;
        public int aliasKey;

        @Override
        public String toString() {
            return "Key{short=" + shortKey + ", long=" + longKey + ", alias=" + aliasKey + '}';
        }
    }

    /** A slide area: one key for each direction of a slide. */
    public static class SlideKey {
        public int forwardKey;
        public int backwardKey;
        public int forwardAliasKey;
        public int backwardAliasKey;

        @Override
        public String toString() {
            return "SlideKey{forward=" + forwardKey + ", backward=" + backwardKey
                    + ", forwardAlias=" + forwardAliasKey + ", backwardAlias=" + backwardAliasKey + '}';
        }
    }

    public final ArrayList<Key> keys = new ArrayList<>();
    public final ArrayList<SlideKey> slideKeys = new ArrayList<>();

    /**
     * Replaces the content with the config in the string. Returns false, with both lists empty,
     * for a malformed string.
     */
    public boolean loadFromString(String config) {
        keys.clear();
        slideKeys.clear();
        try {
            JSONObject root = new JSONObject(config);
            JSONArray array = root.optJSONArray("keys");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Key key = new Key();
                    key.shortKey = item.optInt("shortKey", 0);
                    key.longKey = item.optInt("longKey", 0);
                    key.aliasKey = item.optInt("aliasKey", 0);
                    keys.add(key);
                }
            }
            array = root.optJSONArray("slideKeys");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    SlideKey slideKey = new SlideKey();
                    slideKey.forwardKey = item.optInt("forwardKey", 0);
                    slideKey.backwardKey = item.optInt("backwardKey", 0);
                    slideKey.forwardAliasKey = item.optInt("forwardAliasKey", 0);
                    slideKey.backwardAliasKey = item.optInt("backwardAliasKey", 0);
                    slideKeys.add(slideKey);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadFromString fail! config=" + config, e);
            keys.clear();
            slideKeys.clear();
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "TouchKeyConfig{keys=" + keys + ", slideKeys=" + slideKeys + '}';
    }
}
