package host;

import android.content.Intent;
import android.os.UserHandle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The framework keeps a sticky broadcast sent for a user and hands it to that user's receivers;
 * Robolectric shadows only the plain sendStickyBroadcast, so the user form is handed to it. Use
 * with {@code @Config(shadows = StickyAsUser.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StickyAsUser extends ShadowContextImpl {
    @Implementation
    protected void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
        sendStickyBroadcast(intent);
    }
}
