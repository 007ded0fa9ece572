package android.car.base;

import android.os.Bundle;

/**
 * Like Parcelable, but flattened into a Bundle. An implementing class must have a public static
 * CREATOR field of type BundleParcelable.Creator, which BundleParcel looks up by class name.
 */
public interface BundleParcelable {
    void toBundle(Bundle bundle);

    interface Creator<T> {
        T createFromBundle(Bundle bundle);
    }
}
