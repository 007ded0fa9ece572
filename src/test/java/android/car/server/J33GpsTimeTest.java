package android.car.server;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.eventhub.EventCode;
import android.car.server.eventhub.EventHub;
import android.content.ContentResolver;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import host.CarHost;
import host.CarHostRunner;
import host.Seen;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** J33 GPS time auto-update: an RMC sentence with a fix sets the clock while AUTO_TIME is on; a stale fix cold-starts the GPS. */
@RunWith(CarHostRunner.class)
@Config(shadows = J33GpsTimeTest.NmeaFramework.class)
public class J33GpsTimeTest {
    /** The head unit's framework (Android 9/10) hands NMEA sentences to a GpsStatus.NmeaListener, which SDK 35 no longer does. */
    @Implements(LocationManager.class)
    public static class NmeaFramework extends ShadowLocationManager {
        static final List<GpsStatus.NmeaListener> listeners = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
            return listeners.add(listener);
        }

        @Implementation
        protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
            listeners.remove(listener);
        }
    }

    static final String RMC = "$GPRMC,123519.00,%s,4807.038,N,01131.000,E,022.4,084.4,150630,003.1,W*6A";
    static final long FIX_TIME = Instant.parse("2030-06-15T12:35:19Z").toEpochMilli();

    /** The device's wall clock: under Robolectric the program's System.currentTimeMillis() reads this clock. */
    private static long wallClock() {
        return SystemClock.uptimeMillis();
    }

    private static void nmea(String sentence) {
        for (GpsStatus.NmeaListener l : NmeaFramework.listeners) l.onNmeaReceived(wallClock(), sentence);
    }

    private static void autoTime(ContentResolver cr, int on) {
        Settings.Global.putInt(cr, Settings.Global.AUTO_TIME, on);
        cr.notifyChange(Settings.Global.getUriFor(Settings.Global.AUTO_TIME), null);
        CarHost.run(500);
    }

    @Test
    public void rmcSetsTheClockAndAStaleFixColdStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        autoTime(cr, 0);
        assertTrue(CarHost.runUntil(10000, () -> !NmeaFramework.listeners.isEmpty())); // listening 5 s after the start
        SystemClock.sleep(30000); // the head unit has been up a while: the clock is set at most every 30 s

        // AUTO_TIME off: the fix is not used
        nmea(String.format(RMC, "A"));
        CarHost.run(500);
        assertTrue(Math.abs(wallClock() - FIX_TIME) > 60_000);
        // AUTO_TIME on: a sentence without a fix (V) is not used, one with a fix (A) sets the clock
        autoTime(cr, 1);
        nmea(String.format(RMC, "V"));
        nmea("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        CarHost.run(500);
        assertTrue(Math.abs(wallClock() - FIX_TIME) > 60_000);
        nmea(String.format(RMC, "A"));
        assertTrue(CarHost.runUntil(10000, () -> Math.abs(wallClock() - FIX_TIME) < 5000));

        // cold start (the clock now being past the 3-minute cool-down): a last known fix but no location update for over 10 s
        Location last = new Location(LocationManager.GPS_PROVIDER);
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        android.os.SystemProperties.set("persist.car.gps_cold_start", "true");
        assertTrue(CarHost.runUntil(10000, () -> Seen.broadcasts(app, "com.android.settings.location.MODE_CHANGING").stream()
                .anyMatch(i -> i.getIntExtra("NEW_MODE", -1) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)));
        // the mode is written on the GPS thread just after the broadcast
        assertTrue(CarHost.runUntil(2000, () -> Settings.Secure.getInt(cr, Settings.Secure.LOCATION_MODE, -1)
                == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
        // sleep before the cold start's delete (300 ms) and new request (600 ms) have run: the GPS thread lives on and listens on waking
        EventHub.sendEvent(EventCode.EVENT_SLEEP_STATE, 1, 0);
        assertTrue(CarHost.runUntil(2000, NmeaFramework.listeners::isEmpty));
        CarHost.run(1000);
        EventHub.sendEvent(EventCode.EVENT_SLEEP_STATE, 0, 0);
        assertTrue(CarHost.runUntil(10000, () -> !NmeaFramework.listeners.isEmpty()));
    }
}
