/*
 * Forwards to Context's hidden per-user methods, so callers can start or stop a service, or start
 * an activity, as the given user; the two service calls pass Context's result straight back.
 */
package android.car.system_patch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

/**
 * Calls the hidden per-user Context methods.
 */
public class ContextPatch {

    public static ComponentName startServiceAsUser(Context context, Intent service, UserHandle user) {
        return context.startServiceAsUser(service, user);
    }

    public static boolean stopServiceAsUser(Context context, Intent service, UserHandle user) {
        return context.stopServiceAsUser(service, user);
    }

    public static void startActivityAsUser(Context context, Intent intent, UserHandle user) {
        context.startActivityAsUser(intent, user);
    }
}
