/*
 * Drives the hidden StatusBarManager, fetched as the "statusbar" system service, and edits the
 * Settings.Secure "icon_blacklist" string of hidden status bar slots. The three panel and icon
 * helpers each resolve their Method lazily on first use and cache it in a static field. They then
 * invoke it on the service object fetched fresh on each call. The blacklist helpers convert
 * between the stored comma-separated string and a HashSet. addIconBlacklistSlot and
 * removeIconBlacklistSlot read the set, change one entry and write the whole string back.
 */
package android.car.system_patch;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashSet;

public class StatusBarManagerWrapper {


    private static Method sMethodCollapsePanels;
    private static Method sMethodSetIcon;
    private static Method sMethodSetIconVisibility;


    /**
     * Name passed to getSystemService; a null result makes every icon or panel helper return
     * without doing anything.
     */
    private static final String SERVICE_STATUSBAR = "statusbar";
    // 飞行模式图标的slot
    public static final String SLOT_AIRPLANE = "airplane";
    // 隐藏状态栏图标
    public static final String ICON_BLACKLIST = "icon_blacklist";

    /**
     * 把statusbar下拉收起来
     * @param context
     */
    public static void collapsePanels(Context context) {
        Object statusBarManager = context.getSystemService(SERVICE_STATUSBAR);
        if (statusBarManager == null) {
            return;
        }
        // 初始化方法
        if (sMethodCollapsePanels == null) {
            // The lookup runs only while the cached field is null. A failed lookup leaves it null,
            // so the next call tries again.
            try {
                Class<?> clsStatusBarManager = Class.forName("android.app.StatusBarManager");
                // JELLY_BEAN and earlier expose the method as collapse, while later levels name it
                // collapsePanels; either is cached in the same field.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    sMethodCollapsePanels = clsStatusBarManager.getMethod("collapse");
                } else {
                    sMethodCollapsePanels = clsStatusBarManager.getMethod("collapsePanels");
                }
                // setAccessible(true) switches off Java language access checks for this Method, so
                // later invoke calls skip those checks.
                sMethodCollapsePanels.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // statusbar收起来
        if (sMethodCollapsePanels != null) {
            try {
                sMethodCollapsePanels.invoke(statusBarManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置icon
     * @param context
     * @param slot
     * @param iconResId
     * @param iconLevel
     * @param contentDescription
     */
    public static void setIcon(Context context, String slot, int iconResId, int iconLevel, String contentDescription) {
        Object statusBarManager = context.getSystemService(SERVICE_STATUSBAR);
        if (statusBarManager == null) {
            return;
        }
        // 初始化方法
        if (sMethodSetIcon == null) {
            try {
                Class<?> clsStatusBarManager = Class.forName("android.app.StatusBarManager");
                // Below SDK 28 nothing is resolved, so the field stays null. Each call then
                // repeats the Class.forName lookup and ends without touching the status bar.
                if (Build.VERSION.SDK_INT >= 28) {
                    sMethodSetIcon = clsStatusBarManager.getMethod("setIcon", String.class,
                            int.class, int.class, String.class);
                    sMethodSetIcon.setAccessible(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 设置icon
        if (sMethodSetIcon != null) {
            try {
                // slot selects the icon position, such as SLOT_AIRPLANE. The resource id, level
                // and description are passed through unchanged.
                sMethodSetIcon.invoke(statusBarManager, slot, iconResId, iconLevel, contentDescription);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置icon是否可见
     * @param context
     * @param slot
     * @param visible
     */
    public static void setIconVisibility(Context context, String slot, boolean visible) {
        Object statusBarManager = context.getSystemService(SERVICE_STATUSBAR);
        if (statusBarManager == null) {
            return;
        }
        // 初始化方法
        if (sMethodSetIconVisibility == null) {
            try {
                Class<?> clsStatusBarManager = Class.forName("android.app.StatusBarManager");
                // Same SDK 28 gate as setIcon; on earlier levels visibility changes have no
                // effect.
                if (Build.VERSION.SDK_INT >= 28) {
                    sMethodSetIconVisibility = clsStatusBarManager.getMethod("setIconVisibility", String.class,
                            boolean.class);
                    sMethodSetIconVisibility.setAccessible(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 设置icon是否可见
        if (sMethodSetIconVisibility != null) {
            try {
                sMethodSetIconVisibility.invoke(statusBarManager, slot, visible);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    public static String getIconBlacklistStr(Context context) {
        // Returns null when the setting has never been written or when reading it throws.
        String _s = null;
        try {
             _s = Settings.Secure.getString(context.getContentResolver(), ICON_BLACKLIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _s;
    }

    public static boolean setIconBlacklistStr(Context context, String iconBlacklist) {
        try {
            // Returns putString's result; a thrown exception is printed and reported as false.
            return Settings.Secure.putString(context.getContentResolver(), ICON_BLACKLIST, iconBlacklist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static HashSet<String> getIconBlacklist(Context context) {
        String sBlack = getIconBlacklistStr(context);
        // A missing setting is treated as an empty list so the split below still works.
        if (sBlack == null) {
            sBlack = "";
        }
        HashSet<String> blacks = new HashSet<>();
        // For example, "wifi,,airplane" splits into "wifi", "" and "airplane", and the isEmpty
        // check drops the empty piece, leaving {wifi, airplane}. An empty string gives one empty
        // piece and therefore an empty set.
        for (String s : sBlack.split(",")) {
            if (!TextUtils.isEmpty(s))
                blacks.add(s);
        }
        return blacks;
    }

    public static boolean setIconBlacklist(Context context, HashSet<String> iconBlacklist) {
        try {
            // HashSet iteration order is unspecified, so the written string may list slots in a
            // different order than they were read. An empty set writes an empty string.
            return setIconBlacklistStr(context,TextUtils.join(",", iconBlacklist));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void addIconBlacklistSlot(Context context, String slot) {
        // The set absorbs duplicates, so adding a slot that is already listed rewrites the same
        // slots. The boolean from setIconBlacklist is ignored.
        HashSet<String> iconBlacklist = getIconBlacklist(context);
        iconBlacklist.add(slot);
        setIconBlacklist(context, iconBlacklist);
    }

    public static void removeIconBlacklistSlot(Context context, String slot) {
        // Removing a slot that is not listed still rewrites the setting, possibly in a new order.
        HashSet<String> iconBlacklist = getIconBlacklist(context);
        iconBlacklist.remove(slot);
        setIconBlacklist(context, iconBlacklist);
    }
}
