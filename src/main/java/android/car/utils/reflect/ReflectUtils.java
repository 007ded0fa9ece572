package android.car.utils.reflect;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for hidden framework members. None throws: a lookup that fails gives null,
 * and a call through a null or failing Method gives null (0 for the int forms), with the cause
 * logged.
 */
public class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    /**
     * Searches the public methods, inherited ones too.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (Exception ignored) {
        }
        Log.w(TAG, "getMethod not found: " + clazz.getName() + "." + name);
        return null;
    }

    public static Object invoke(Method method, Object receiver, Object... args) {
        if (method == null) {
            Log.w(TAG, "invoke: method is null");
            return null;
        }
        try {
            return method.invoke(receiver, args);
        } catch (Exception e) {
            Log.e(TAG, "invoke " + method.getName() + " failed", e);
        }
        return null;
    }

    public static Object invokeStatic(Method method, Object... args) {
        return invoke(method, null, args);
    }

    /**
     * For methods returning a number; any failure or a non-number result gives 0.
     */
    public static int invokeForInt(Method method, Object receiver, Object... args) {
        Object result = invoke(method, receiver, args);
        if (result instanceof Number) {
            return ((Number) result).intValue();
        }
        return 0;
    }

    /**
     * Reads a public static field; null when the class is null or has no such field.
     */
    public static Object getStaticFieldValue(Class<?> clazz, String name) {
        if (clazz == null) {
            return null;
        }
        final Field field;
        try {
            field = clazz.getField(name);
        } catch (Exception e) {
            Log.w(TAG, "getStaticFieldValue not found: " + clazz.getName() + "." + name);
            return null;
        }
        try {
            return field.get(null);
        } catch (Exception e) {
            Log.e(TAG, "getStaticFieldValue " + name + " failed", e);
        }
        return null;
    }

    /**
     * 0 when the class or field is missing or the value is not a number.
     */
    public static int getStaticIntFieldValue(Class<?> clazz, String name) {
        Object value = getStaticFieldValue(clazz, name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return 0;
    }
}
