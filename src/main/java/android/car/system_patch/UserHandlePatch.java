package android.car.system_patch;

import android.os.UserHandle;

/**
 * Hidden UserHandle values.
 */
public class UserHandlePatch {

    /**
     * The current foreground user, or the calling user when the caller may not act across users.
     */
    public static final UserHandle CURRENT_OR_SELF = UserHandle.CURRENT_OR_SELF;
}
