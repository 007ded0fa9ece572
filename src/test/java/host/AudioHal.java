package host;

import android.media.AudioSystem;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The audio HAL's side of AudioSystem.setParameters, which Robolectric drops: keeps each
 * "key=value" string the program hands to it. Use with @Config(shadows = AudioHal.class).
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class AudioHal extends ShadowAudioSystem {
    private static final List<String> sParameters = new ArrayList<>();

    @Implementation
    protected static int setParameters(String keyValuePairs) {
        synchronized (sParameters) {
            sParameters.add(keyValuePairs);
        }
        return 0;
    }

    public static List<String> parameters() {
        synchronized (sParameters) {
            return new ArrayList<>(sParameters);
        }
    }
}
