package android.car.system_patch;

import android.media.AudioSystem;

/**
 * Calls into the hidden AudioSystem API.
 */
public class AudioSystemPatch {

    /**
     * Hands "key=value" pairs (joined by ';') to the audio HAL. Returns AudioSystem's status,
     * 0 on success.
     */
    public static int setParameters(String keyValuePairs) {
        return AudioSystem.setParameters(keyValuePairs);
    }
}
