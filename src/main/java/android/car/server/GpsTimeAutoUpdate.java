/*
 * Keeps the system wall clock in line with GPS time, and restarts a GPS receiver that has stopped
 * reporting fixes. Settings changes, RMC sentences, sleep events and a periodic timer all post to
 * one handler thread, so state changes and LocationManager calls run there one at a time. Each
 * valid RMC fix is turned into a UTC instant, and the clock is set when it is more than 10 s off,
 * at most once per 30 s. The constructor starts the thread, and onCreate must then run to read the
 * settings and schedule the first listener start and location check.
 */
package android.car.server;

import android.car.server.eventhub.EventHub;
import android.car.server.eventhub.EventReceiver;
import android.car.server.utils.HandlerThreadHelper;
import android.car.utils.NumberUtils;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class GpsTimeAutoUpdate implements ServerBean {

    final static String TAG = "Car-GpsTimeAutoUpdate";

    private static final String GPS_COLD_START_KEY = "persist.car.gps_cold_start";
    private static final String COLD_START_CD_KEY = "persist.car.cold_start_cd";
    /**
     * Minimum elapsedRealtime gap between two clock sets in updateGpsTimeMs.
     */
    private static final int MIN_REFRESH_MS = 1000 * 30; // ms

    /**
     * GPS time must differ from system time by more than this before the clock is set.
     */
    private static final int MIN_DRIFT_TO_SET_MS = 1000 * 10; // ms
    /**
     * Counters used only in coldStart log lines; mCDCount counts calls skipped by the cooldown and
     * goes back to 0 when a cold start runs.
     */
    private static int mCDCount = 0;
    private static int mColdStartCount = 0;
    /**
     * Keys of the bundle sent with "delete_aiding_data"; coldStart sets each one to true.
     */
    private final static String GPS_EXTRA_EPHEMERIS = "ephemeris";
    private final static String GPS_EXTRA_POSITION = "position";
    private final static String GPS_EXTRA_TIME = "time";
    private final static String GPS_EXTRA_IONO = "iono";
    private final static String GPS_EXTRA_UTC = "utc";
    private final static String GPS_EXTRA_HEALTH = "health";
    private static final int MSG_START_GPS_LISTENER = 1;
    private static final int MSG_STOP_GPS_LISTENER = 2;
    private static final int MSG_SETTING_CHANGE = 3;
    private static final int MSG_NMEA_UPDATE = 4;
    private static final int MSG_CHECK_LOCATION = 5;
    /**
     * The aiding-data delete runs 300 ms after a cold start and the location re-request 600 ms
     * after it.
     */
    private static final int HANDLE_MSG_DELAY_300 = 300;
    private static final int HANDLE_DELETE_DATA = 6;
    private static final int HANDLE_REQUEST_UPDATE = 7;
    /**
     * Serves both as the staleness limit for a fix and, halved, as the 5 s period of
     * MSG_CHECK_LOCATION.
     */
    private static final int CHECK_LOCATION_OVER_TIME = 1000 * 10;
    private static final String CURRENT_MODE_KEY = "CURRENT_MODE";
    private static final String NEW_MODE_KEY = "NEW_MODE";
    private static final String MODE_CHANGING_ACTION = "com.android.settings.location.MODE_CHANGING";
    /**
     * Cold-start cooldown, read once when the class loads; it defaults to 180000 ms.
     */
    private static int MIN_GPS_COLD_START_CD = SystemProperties.getInt(COLD_START_CD_KEY, 1000 * 60 * 3);
    /**
     * Wall-clock time of the last cold start; it starts at 0, so the cooldown does not block the
     * first cold start.
     */
    private static long mLastColdStartTime;
    /**
     * Uptime of the last onLocationChanged call; it stays 0 until the first fix arrives.
     */
    private static long mLastLocatedTime;
    /**
     * Field positions after splitting an RMC sentence on commas: hhmmss time at 1, status at 2,
     * ddmmyy date at 9.
     */
    private static final int RMC_IDX_TIME = 1;
    private static final int RMC_IDX_FIX = 2;
    private static final int RMC_IDX_DATE = 9;
    private Context mContext;
    private MyHandler mHandler;
    private HandlerThread mHandlerThread;
    private SettingsObserver mObserver;
    private LocationManager mLocMgr;
    private MyLocListener mLocListener;
    /**
     * True while both listeners are registered; it makes repeated start or stop calls do nothing.
     */
    private boolean mIsGpsInit = false;
    private long mTimeStampMs = 0;
    /**
     * elapsedRealtime of the last clock set, the base for the MIN_REFRESH_MS throttle.
     */
    private long mLastUpdate = 0;
    private boolean mTimeAutoUpdate;
    private boolean mTimeZoneAutoUpdate;
    /**
     * arg1 == 1 means the system is going to sleep; other events only reach the base class.
     */
    private EventReceiver mEventReceiver = new EventReceiver() {
        @Override
        public void onEvent(EventHub.Event event) {
            switch (event.what) {
                case EVENT_SLEEP_STATE:
                    onSleepState(event.arg1 == 1);
                    break;
            }
            super.onEvent(event);
        }
    };
    /**
     * Drops sentences while auto time is off, and passes RMC sentences from either talker to the
     * handler thread.
     */
    private GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timeStampMs, String nmea) {
            if (nmea == null) {
                return;
            }
            if (mTimeAutoUpdate == false) {
                return;
            }

            if (nmea.startsWith("$GNRMC") || nmea.startsWith("$GPRMC")) {
                // Message args are ints, so the 64-bit timestamp is split into two halves, and
                // handleMessage joins them with makeLongByInt.
                int high = NumberUtils.getHighInt(timeStampMs);
                int low = NumberUtils.getLowInt(timeStampMs);
                mHandler.obtainMessage(MSG_NMEA_UPDATE, high, low, nmea).sendToTarget();
            }
        }
    };


    public GpsTimeAutoUpdate(Context context) {
        Log.e(TAG, "Constructor...");

        mContext = context;

        mHandlerThread = HandlerThreadHelper.makeHandlerThread("GpsTimeAutoUpdate");
        mHandlerThread.start();

        mHandler = new MyHandler(mHandlerThread.getLooper());
        // The observer dispatches onChange on mHandler and only posts MSG_SETTING_CHANGE, so the
        // settings are read on the handler thread.
        mObserver = new SettingsObserver(mHandler, MSG_SETTING_CHANGE);
        mLocListener = new MyLocListener();

        // Registered here rather than in onCreate, so sleep events can arrive before onCreate
        // runs.
        EventHub.registerEventListener(mEventReceiver);
    }


    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate...");

        mObserver.observe(mContext);
        // If reading either setting fails, any flag not yet assigned stays false.
        try {
            mTimeAutoUpdate = getTimeAutoUpdate();
            mTimeZoneAutoUpdate = getTimeZoneAutoUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first listener start waits 5 s and the first location check 10 s.
        mHandler.sendEmptyMessageDelayed(MSG_START_GPS_LISTENER, 5000);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOCATION, CHECK_LOCATION_OVER_TIME);
    }


    @Override
    public void onDestroy() {
        // quitSafely still runs messages that are already due and drops delayed ones that are not
        // yet due.
        mHandlerThread.quitSafely();
    }


    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {

    }


    /**
     * Each branch cancels the other direction's pending message, so the latest sleep state wins
     * when events come in quickly.
     */
    private void onSleepState(boolean sleep) {
        if (sleep) {
            mHandler.removeMessages(MSG_START_GPS_LISTENER);
            mHandler.sendEmptyMessage(MSG_STOP_GPS_LISTENER);
        } else {
            mHandler.removeMessages(MSG_STOP_GPS_LISTENER);
            mHandler.sendEmptyMessageDelayed(MSG_START_GPS_LISTENER, 1000);
        }
    }


    /**
     * Runs on the handler thread and asks for GPS updates at 1000 ms intervals with no minimum
     * distance.
     */
    public void startGpsListen() {
        Log.e(TAG, "startGpsListen...");

        if (mIsGpsInit) {
            return;
        }


        try {
            mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            mLocMgr.addNmeaListener(mNmeaListener);
            mLocMgr.requestLocationUpdates(LocationManager
                    .GPS_PROVIDER, 1000, 0, mLocListener);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed registration is retried every second until it succeeds; mIsGpsInit stays
            // false in the meantime.
            mHandler.sendEmptyMessageDelayed(MSG_START_GPS_LISTENER, 1000);
            return;
        }

        mIsGpsInit = true;

    }


    public void stopGpsListen() {
        if (!mIsGpsInit) {
            return;
        }
        try{
            if (mLocMgr != null) {
                mLocMgr.removeNmeaListener(mNmeaListener);
                mLocMgr.removeUpdates(mLocListener);
                // A cold start's pending delete and re-request use mLocMgr, so they go with it.
                mHandler.removeMessages(HANDLE_DELETE_DATA);
                mHandler.removeMessages(HANDLE_REQUEST_UPDATE);
                mLocMgr = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reset even if removal threw, so the next start registers again.
        mIsGpsInit = false;


    }


    /**
     * An unset setting reads as 0, which means off.
     */
    private boolean getTimeAutoUpdate() {
        return android.provider.Settings.Global.getInt(mContext.getContentResolver(),
                android.provider.Settings.Global.AUTO_TIME, 0) != 0;
    }


    private boolean getTimeZoneAutoUpdate() {
        return android.provider.Settings.Global.getInt(mContext.getContentResolver(),
                android.provider.Settings.Global.AUTO_TIME_ZONE, 0) != 0;
    }


    /**
     * Only onLocationChanged changes state; the other callbacks just log.
     */
    private class MyLocListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            mLastLocatedTime = SystemClock.uptimeMillis();
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged provider=" + provider + ", status=" + status);
        }


        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled provider=" + provider);
        }


        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled provider=" + provider);
        }
    }

    /**
     * One observer watches both keys and posts the same message for each; onTimeSettingChange
     * re-reads both.
     */
    private static class SettingsObserver extends ContentObserver {

        private Handler mHandler;
        private int mMsg;


        SettingsObserver(Handler handler, int msg) {
            super(handler);
            mHandler = handler;
            mMsg = msg;
        }


        void observe(Context context) {
            ContentResolver resolver = context.getContentResolver();
            resolver.registerContentObserver(Settings.Global.getUriFor(
                    android.provider.Settings.Global.AUTO_TIME
            ), false, this);
            resolver.registerContentObserver(Settings.Global.getUriFor(
                    android.provider.Settings.Global.AUTO_TIME_ZONE
            ), false, this);
        }


        @Override
        public void onChange(boolean selfChange) {
            mHandler.obtainMessage(mMsg).sendToTarget();
        }
    }

    private void onTimeSettingChange() {
        boolean auto = getTimeAutoUpdate();
        boolean timeZoneAutoUpdate = getTimeZoneAutoUpdate();

        if (auto != mTimeAutoUpdate) {
            mTimeAutoUpdate = auto;
            // Clearing the throttle lets the first valid fix after auto time is switched back on
            // set the clock at once.
            mLastUpdate = 0;
        }

        if (timeZoneAutoUpdate != mTimeZoneAutoUpdate) {
            mTimeZoneAutoUpdate = timeZoneAutoUpdate;
        }
    }

    /**
     * Runs only when the cold-start property is on. When there is no last known GPS location, no
     * cold start is tried.
     */
    private void checkLocation() {
        // the GPS listener is stopped while sleeping
        if (mLocMgr == null) {
            return;
        }
        Location lastknown = mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastknown == null) {
            Log.e(TAG, "checkLocation: No find GpsInfo!");
        } else {
            Log.e(TAG, "checkLocation: find GpsInfo!");
            // no location update for too long: force a cold start
            if (Math.abs(SystemClock.uptimeMillis() - mLastLocatedTime) > CHECK_LOCATION_OVER_TIME) {
                coldStart();
            }
        }
    }


    /**
     * Cooldown example: with the default 180000 ms, a call 60000 ms after the last cold start only
     * increments mCDCount and returns.
     */
    private void coldStart() {
        if (System.currentTimeMillis() - mLastColdStartTime < MIN_GPS_COLD_START_CD) {
            Log.e(TAG, "coldStart: Cold Start CD-ing" + ++mCDCount);
            return;
        } else {
            Log.e(TAG, "ColdStart: Start Cold Start" + ++mColdStartCount);
            if (SystemProperties.getBoolean("persist.car.carservice_debug", false)) {
                Toast.makeText(mContext, "\u51b7\u542f\u52a8\u5b9a\u4f4d\u6a21\u5757" + mColdStartCount, Toast.LENGTH_SHORT).show();
            }
            mCDCount = 0;
            mLastColdStartTime = System.currentTimeMillis();
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(GPS_EXTRA_EPHEMERIS, true);
        bundle.putBoolean(GPS_EXTRA_POSITION, true);
        bundle.putBoolean(GPS_EXTRA_TIME, true);
        bundle.putBoolean(GPS_EXTRA_IONO, true);
        bundle.putBoolean(GPS_EXTRA_UTC, true);
        bundle.putBoolean(GPS_EXTRA_HEALTH, true);

        // Updates stop first so that the delete at 300 ms runs with no active request, and the
        // re-request at 600 ms starts the receiver again.
        mLocMgr.removeUpdates(mLocListener);

        // delete all aiding data, then request location updates again
        Message delete = mHandler.obtainMessage(HANDLE_DELETE_DATA);
        delete.setData(bundle);
        mHandler.sendMessageDelayed(delete, HANDLE_MSG_DELAY_300);
        mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST_UPDATE, HANDLE_MSG_DELAY_300 * 2);

        // Receivers must hold WRITE_SECURE_SETTINGS to get the mode-change broadcast; it announces
        // the switch from the current mode to high accuracy, and the setting is then written.
        int currentMode = Settings.Secure.getInt(mContext
                        .getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);

        Intent intent = new Intent(MODE_CHANGING_ACTION);
        intent.putExtra(CURRENT_MODE_KEY, currentMode);
        intent.putExtra(NEW_MODE_KEY, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        mContext.sendBroadcast(intent, android.Manifest.permission.WRITE_SECURE_SETTINGS);

        Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);


    }


    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_GPS_LISTENER: {
                    startGpsListen();
                    break;
                }
                case MSG_STOP_GPS_LISTENER: {
                    stopGpsListen();
                    break;
                }
                case MSG_SETTING_CHANGE:
                    onTimeSettingChange();
                    break;
                case MSG_NMEA_UPDATE:
                    long timeStampMs = NumberUtils.makeLongByInt(msg.arg1, msg.arg2);
                    onNmeaUpdate(timeStampMs, (String) msg.obj);
                    break;
                case MSG_CHECK_LOCATION: {
                    // The property is read on each tick, so turning it on or off takes effect
                    // without a restart; the check is rescheduled either way.
                    if (SystemProperties.getBoolean(GPS_COLD_START_KEY, false)) {
                        checkLocation();
                    }
                    // Removing first keeps exactly one pending check, even if another one was
                    // queued.
                    mHandler.removeMessages(MSG_CHECK_LOCATION);
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOCATION, CHECK_LOCATION_OVER_TIME / 2);
                    break;
                }
                case HANDLE_DELETE_DATA: {
                    Bundle bundle = msg.getData();
                    // The bundle comes from coldStart; stopGpsListen removes this message before
                    // it clears mLocMgr.
                    mLocMgr.sendExtraCommand(LocationManager.GPS_PROVIDER,
                            "delete_aiding_data", bundle);
                    break;
                }
                case HANDLE_REQUEST_UPDATE: {
                    // The re-request uses a 0 ms interval, unlike the 1000 ms used by
                    // startGpsListen.
                    mLocMgr.requestLocationUpdates(LocationManager
                            .GPS_PROVIDER, 0, 0, mLocListener);
                    break;
                }
            }
        }
    }


    /**
     * Example: time field "123519" with status "A" gives 12:35:19 UTC on the date from field 9,
     * and the year is 2000 plus its last two digits; anything after the sixth character, such as
     * fractional seconds, is ignored.
     */
    private void onNmeaUpdate(long timeStampMs, String nmea) {
        String[] tokens = nmea.split(",");
        // A sentence with fewer than 10 fields has no date field.
        if (tokens.length <= RMC_IDX_DATE) {
            return;
        }
        // Only the "A" (valid) status is used, so sentences without a fix are skipped.
        if (!"A".equals(tokens[RMC_IDX_FIX].trim())) {
            return;
        }
        String timeString = tokens[RMC_IDX_TIME].trim();
        String dateString = tokens[RMC_IDX_DATE].trim();
        if (dateString.length() < 6 ||
                timeString.length() < 6) {
            Log.e(TAG, "onNmeaUpdate date or time length error! date=" + dateString + ", time=" + timeString + ", nmea=" + nmea);
            return;
        }

        int y = Integer.parseInt(dateString.substring(4, 6)) + 2000;
        int m = Integer.parseInt(dateString.substring(2, 4));
        int d = Integer.parseInt(dateString.substring(0, 2));
        int h = Integer.parseInt(timeString.substring(0, 2));
        int min = Integer.parseInt(timeString.substring(2, 4));
        int s = Integer.parseInt(timeString.substring(4, 6));
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The current time is read before the fields are overwritten, so sysTime holds the current
        // UTC instant used for comparison.
        long sysTime = t.getTimeInMillis();
        t.set(Calendar.YEAR, y);
        // Calendar months are 0-based, while RMC months are 1 to 12.
        t.set(Calendar.MONTH, m - 1);
        t.set(Calendar.DAY_OF_MONTH, d);
        t.set(Calendar.HOUR_OF_DAY, h);
        t.set(Calendar.MINUTE, min);
        t.set(Calendar.SECOND, s);
        t.set(Calendar.MILLISECOND, 0);
        long gpsUtcTimeMs = t.getTimeInMillis();
        updateGpsTimeMs(gpsUtcTimeMs, sysTime);
    }

    /**
     * mLastUpdate moves only when the clock is actually set, so fixes within the drift limit do
     * not start a new 30 s window.
     */
    private void updateGpsTimeMs(long gpsUtcTimeMs, long sysTime) {
        long ut = SystemClock.elapsedRealtime();
        if (ut - mLastUpdate < MIN_REFRESH_MS) {
            return;
        }
        // Example: with a drift of 12000 ms the clock is set, but with 8000 ms nothing changes.
        if (Math.abs(gpsUtcTimeMs - sysTime) > MIN_DRIFT_TO_SET_MS) {
            Log.d(TAG, "updateGpsTimeMs gpsUtcTimeMs=" + gpsUtcTimeMs);
            SystemClock.setCurrentTimeMillis(gpsUtcTimeMs);
            mLastUpdate = ut;
        }
    }

}
