/*
 * Flattens arrays of BundleParcelable objects into a Bundle and rebuilds them, finding each
 * class's static CREATOR through cached reflection. On write, the element count is stored under
 * __bp_size. Each element goes into its own nested Bundle under __bp_item_ followed by its index,
 * tagged with its class name. On read, the code walks those indices, resolves a Creator by class
 * name through getBundleParcelableCreator, and lets that Creator build the element. Creators are
 * cached in a static map keyed by class loader and then class name, and guarded by the map's own
 * lock.
 */
package android.car.base;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;

public class BundleParcel {
    private static final String KEY_BP_ARRAY_ITEM_PREFIX = "__bp_item_";
    private static final String KEY_BP_ARRAY_SIZE = "__bp_size";
    private static final String KEY_BP_CLASS_NAME = "__bp_class_name";
    private static final String TAG = "BundleParcel";
    /**
     * Outer key is the class loader, so the same class name loaded through different loaders gets
     * separate entries.
     */
    private static final HashMap<ClassLoader, HashMap<String, BundleParcelable.Creator<?>>> mCreators = new HashMap();

    public BundleParcel() {
    }

    public static Bundle setArrayToBundle(BundleParcelable[] array) {
        Bundle bundle = new Bundle();
        // A null or empty array yields a Bundle with no size key, which readers treat as size 0
        // because getInt defaults to 0.
        if (array != null && array.length != 0) {
            bundle.putInt("__bp_size", array.length);

            for(int i = 0; i < array.length; ++i) {
                Bundle ib = new Bundle();
                // A null element still gets an empty nested Bundle with no class name, which
                // readers turn back into null, keeping positions intact.
                if (array[i] != null) {
                    ib.putString("__bp_class_name", array[i].getClass().getName());
                    array[i].toBundle(ib);
                }

                bundle.putBundle("__bp_item_" + i, ib);
            }
        }

        return bundle;
    }

    public static int getBundleParcelableArraySize(Bundle bundle) {
        return bundle == null ? 0 : bundle.getInt("__bp_size");
    }

    /**
     * Reuses the given array when it has room for the stored count, otherwise allocates a new one
     * of the same component type. For example, passing an empty Foo[] when three items are stored
     * returns a new Foo[3]; slots past the stored count in a larger array are left as they were.
     */
    public static <T extends BundleParcelable> T[] getArrayFromBundle(Bundle bundle, T[] array, ClassLoader classLoader) {
        if (bundle == null) {
            return null;
        } else {
            T[] arr = array;
            int size = bundle.getInt("__bp_size");
            if (array.length < size) {
                arr = (T[]) (BundleParcelable[]) Array.newInstance(array.getClass().getComponentType(), size);
            }

            for(int i = 0; i < size; ++i) {
                Bundle ib = bundle.getBundle("__bp_item_" + i);
                BundleParcelable bp = null;
                // A missing nested Bundle or class name leaves this slot null.
                String className = ib != null ? ib.getString("__bp_class_name") : null;
                if (!TextUtils.isEmpty(className)) {
                    BundleParcelable.Creator<?> creator = getBundleParcelableCreator(className, classLoader);
                    if (creator != null) {
                        bp = (BundleParcelable)creator.createFromBundle(ib);
                    }
                }

                arr[i] = (T) bp;
            }

            return arr;
        }
    }

    /**
     * Copies min(stored count, array length) elements and returns that number. For example, five
     * stored items into a three-slot array fills three and returns 3.
     */
    public static <T extends BundleParcelable> int fillArrayFromBundle(Bundle bundle, T[] array, ClassLoader classLoader) {
        if (bundle == null) {
            return 0;
        } else if (array == null) {
            throw new IllegalArgumentException("array must not null!");
        } else {
            int total = bundle.getInt("__bp_size");
            int count = Math.min(total, array.length);

            for(int i = 0; i < count; ++i) {
                Bundle ib = bundle.getBundle("__bp_item_" + i);
                BundleParcelable bp = null;
                String className = ib.getString("__bp_class_name");
                if (!TextUtils.isEmpty(className)) {
                    BundleParcelable.Creator<?> creator = getBundleParcelableCreator(className, classLoader);
                    if (creator != null) {
                        bp = (BundleParcelable)creator.createFromBundle(ib);
                    }
                }

                array[i] = (T) bp;
            }

            return count;
        }
    }

    /**
     * Every failed check ends in BadParcelableException, and nothing is cached for a failed name,
     * so the next call tries reflection again.
     */
    public static BundleParcelable.Creator<?> getBundleParcelableCreator(String name, ClassLoader classLoader) {
        synchronized(mCreators) {
            HashMap<String, BundleParcelable.Creator<?>> creators = mCreators.get(classLoader);
            if (creators == null) {
                creators = new HashMap();
                mCreators.put(classLoader, creators);
            }

            BundleParcelable.Creator<?> creator = (BundleParcelable.Creator)creators.get(name);
            if (creator == null) {
                try {
                    // Loads without initialising the class; the reflective read of the static
                    // CREATOR field later triggers initialisation.
                    Class<?> c = Class.forName(name, false, classLoader);
                    if (!BundleParcelable.class.isAssignableFrom(c)) {
                        throw new BadParcelableException("BundleParcelable protocol requires subclassing from BundleParcelable on class " + name);
                    }

                    Field f = c.getField("CREATOR");
                    // 8 is the static modifier bit, as in java.lang.reflect.Modifier.STATIC; an
                    // instance field could not be read with the null receiver used below.
                    if ((f.getModifiers() & 8) == 0) {
                        throw new BadParcelableException("BundleParcelable protocol requires the CREATOR object to be static on class " + name);
                    }

                    Class<?> ccls = f.getType();
                    // Checks the field's declared type; the value it holds is checked for null
                    // after the try block.
                    if (!BundleParcelable.Creator.class.isAssignableFrom(ccls)) {
                        throw new BadParcelableException("BundleParcelable protocol requires a BundleParcelable.Creator object called CREATOR on class " + name);
                    }

                    creator = (BundleParcelable.Creator)f.get((Object)null);
                } catch (IllegalAccessException e) {
                    Log.e("BundleParcel", "Illegal access when unmarshalling: " + name, e);
                    throw new BadParcelableException("IllegalAccessException when unmarshalling: " + name);
                } catch (ClassNotFoundException e) {
                    Log.e("BundleParcel", "Class not found when unmarshalling: " + name, e);
                    throw new BadParcelableException("ClassNotFoundException when unmarshalling: " + name);
                } catch (NoSuchFieldException e) {
                    throw new BadParcelableException("BundleParcelable protocol requires a BundleParcelable.Creator object called CREATOR on class " + name);
                }

                if (creator == null) {
                    throw new BadParcelableException("BundleParcelable protocol requires a non-null BundleParcelable.Creator object called CREATOR on class " + name);
                }

                // Only a creator that passed every check is cached.
                creators.put(name, creator);
            }

            return creator;
        }
    }
}
