package android.car.common;

import android.car.common.ICallback;

interface IService {
    boolean registerCallback(String name, in Bundle info, ICallback callback);
    int request(String what, in Bundle data);
}
