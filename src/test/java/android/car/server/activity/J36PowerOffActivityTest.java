package android.car.server.activity;

import static org.junit.Assert.*;

import android.app.Application;
import android.car.server.main.GlobalValue;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import host.CarHost;
import host.Dump;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J36: power off enters app 2; its screen (PowerOffActivity) is let through as app 2 and keeps Back. */
@RunWith(host.CarHostRunner.class)
public class J36PowerOffActivityTest {
    static final ComponentName SCREEN = new ComponentName("android.car.server", PowerOffActivity.class.getName());

    @Test
    public void powerOffScreenOpensAsApp2() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalValue.MainInfo info = GlobalValue.getMainInfo();
        assertTrue(CarHost.powerOn());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        CarHost.mcu.send(0x01, 0x01, 0x00); // power off
        assertTrue(CarHost.runUntil(10000, () -> !info.isPowerOn()));
        assertEquals(1, starting(SCREEN));
        assertEquals(0, starting(new ComponentName("com.navimods.radio", "com.navimods.radio.RadioActivity")));

        ActivityController<PowerOffActivity> screen = Robolectric.buildActivity(PowerOffActivity.class,
                new Intent().setComponent(SCREEN)).setup();
        android.view.ViewGroup content = screen.get().findViewById(android.R.id.content);
        TextView text = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(android.car.server.R.string.power_off_message), text.getText().toString());
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());

        Bundle b = new Bundle();
        b.putString("pkg_name", SCREEN.getPackageName());
        b.putString("activity", SCREEN.getClassName());
        b.putString("process_name", SCREEN.getPackageName());
        b.putInt("arg_pid", 1000);
        b.putInt("task_id", 3);
        CarHost.carProxy.call("request.to_car.report_resumed_activity", b);
        assertTrue(CarHost.runUntil(10000, () -> Dump.car("app_manager").contains("mResumedAppId=" + android.car.app.AppDefine.getAppName(android.car.app.AppDefine.APP_ID_PowerOff) + "\n")));
    }

    static int starting(ComponentName c) throws Exception {
        Bundle b = new Bundle();
        b.putParcelable("intent", new Intent().setComponent(c));
        b.putString("pkg_name", c.getPackageName());
        return CarHost.carProxy.call("request.to_car.activity_starting", b);
    }
}
