/*
 * Decides whether the built-in video app is used for the back-car view and starts its activity,
 * and shows the GPS volume dialog when the matching event arrives. The feature needs the system
 * property car.enable_car_original to be true and the camera type value to be 2; the type starts
 * at 2, is reloaded from DataManager in init and is kept current by a data observer. The event
 * receiver is registered in the constructor and creates the dialog only on its first event.
 */
package android.car.server.car_original.cusp;

import android.car.server.data.DataManager;
import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventReceiver;
import android.car.server.utils.SystemHelper;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

public class CuspOriginalMain {
    private static final String PROP_ENABLE_CAR_ORIGINAL = "car.enable_car_original";

    private DataManager mDataManager;
    private Context mContext;

    /**
     * Read once when the object is built; later changes to the property are not seen.
     */
    private boolean enableCarOriginal = SystemProperties.getBoolean(PROP_ENABLE_CAR_ORIGINAL, false);
    private int mOriginalCameraType = 2;

    private DataManager.IDataObserver mDataObserver = new DataManager.IDataObserver() {
        @Override
        public void onDataChange(String key, Object newValue, String reason, int flags) {
            switch(key) {
                case "data.car_original.back_car_state":
                    // Keeps the cached type in step with DataManager, so isEnableCarOriginal
                    // reflects the latest stored value.
                    mOriginalCameraType = (int) newValue;
                    break;
                default:
                    break;
            }
        }
    };

    private CuspGpsVolumeDialog mCuspGpsVolumeDialog;

    public CuspOriginalMain(DataManager dataManager, Context context) {
        mDataManager = dataManager;
        mContext = context;

        EventHub.registerEventListener(mEventReceiver =
                new EventReceiver() {
                    @Override
                    public void onEvent(EventHub.Event event) {
                        switch (event.what) {
                            case EVENT_CUSP_SHOW_GPS_VOLUME_DIALOG:
                                // The dialog is created on the first show event and reused after
                                // that.
                                if (mCuspGpsVolumeDialog == null) {
                                    mCuspGpsVolumeDialog = new CuspGpsVolumeDialog(mContext);
                                }
                                mCuspGpsVolumeDialog.sendShowEvent();
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
    }

    EventReceiver mEventReceiver;

    /**
     * Must be called to load the stored camera type and start observing changes; until then the
     * type stays at its default of 2.
     */
    public void init() {
        mOriginalCameraType = mDataManager.getInt("data.car_original.back_car_state", 2);
        mDataManager.addDataObserver("CuspOriginalMain", mDataObserver, null, DataManager.FILTER_ALL);
    }

    public boolean isEnableCarOriginal() {
        return enableCarOriginal && mOriginalCameraType == 2;
    }

    /**
     * Both checks must match exactly; the class name is compared in its package/.class form, slash
     * included.
     */
    public boolean isBackViewPackage(String packageName, String className) {
        return "android.car.app.video_original".equals(packageName)
                && "android.car.app.video_original/.OriginalSpecial".equals(className);
    }

    public void enterBackCar() {
        startCarOriginal();
    }

    public void enterBackView() {
        startCarOriginal();
    }

    private void startCarOriginal() {
        try {
            Intent intent = new Intent();
            // The class name drops the slash, so the activity started is
            // android.car.app.video_original.OriginalSpecial.
            intent.setClassName("android.car.app.video_original",
                    formatString("android.car.app.video_original/.OriginalSpecial", '/'));
            // Needed because the activity is started from a Context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SystemHelper.startActivity(mContext, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every occurrence of the given character; for example "a/b/c" with '/' gives "abc".
     */
    private String formatString(String rawStr, char format) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawStr.length(); i ++) {
            if (rawStr.charAt(i) != format) {
                sb.append(rawStr.charAt(i));
            }
        }
        return sb.toString();
    }
}
