/*
 * Checks what the "car" binder service prints for `dumpsys car` and what it does for `cmd car`.
 * Dump.car with no arguments gives the whole dump, with a "SERVER BEAN[...] name (dumpsys car
 * name)" section per bean. Naming one bean gives that section alone, and any extra arguments go to
 * the bean itself. Then shellCommand is sent "help" straight to the service binder, with temporary
 * files as its out and err, and the result code, err text and empty out are checked.
 */
package android.car.server;

import static org.junit.Assert.*;

import android.os.ResultReceiver;
import android.os.Bundle;
import android.os.ServiceManager;
import host.CarHostRunner;
import host.Dump;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J02: `dumpsys car` (all, main_config, global_value, one bean, unknown name) and `cmd car`. */
@RunWith(CarHostRunner.class)
public class J02DumpTest {
    @Test
    public void dumpsysAndCmdCar() throws Exception {
        String all = Dump.car();
        assertTrue(all.startsWith("CarServiceMain dump args=[]"));
        assertTrue(all.contains("SERVER BEAN[-] main_config (dumpsys car main_config)\n[0] ARM_SOUND_TEST="));
        assertTrue(all.contains("SERVER BEAN[-] global_value (dumpsys car global_value)\nMainInfo---"));
        // In the whole dump power_manager shows [11] in its header, while its single-bean dump
        // below expects [-].
        assertTrue(all.contains("SERVER BEAN[11] power_manager (dumpsys car power_manager)\n  mAccStateInit="));

        String config = Dump.car("main_config");
        assertTrue(config.startsWith("SERVER BEAN[-] main_config"));
        assertTrue(config.contains("MCU_BAUDRATE=38400"));
        assertFalse(config.contains("MainInfo"));

        String global = Dump.car("global_value");
        assertTrue(global.startsWith("SERVER BEAN[-] global_value"));
        assertTrue(global.contains("mcuInit="));
        assertFalse(global.contains("MCU_BAUDRATE"));

        // one bean: its own header and text only; with further arguments the bean alone answers
        String power = Dump.car("power_manager");
        assertTrue(power.startsWith("SERVER BEAN[-] power_manager (dumpsys car power_manager)\n"));
        assertTrue(power.contains("mFlags[POWER_FLAG_USER]="));
        assertFalse(power.contains("SERVER BEAN[-] main_config"));
        // The extra argument "values" makes data_manager print only its values part, without the
        // observers part.
        String values = Dump.car("data_manager", "values");
        assertTrue(values.startsWith("DATA MANAGER VALUES"));
        assertFalse(values.contains("OBSERVERS"));

        // An unknown bean name gives exactly this single line.
        assertEquals("Not found server bean type: no_such_bean\n", Dump.car("no_such_bean"));

        // `cmd car`: the binder's shell command writes to err and answers 0
        File out = File.createTempFile("cmd", ".out");
        File err = File.createTempFile("cmd", ".err");
        // An array, so the anonymous ResultReceiver can store the code; the -1 start makes the
        // check fail if no result arrives.
        int[] result = {-1};
        // Try-with-resources closes both streams before the files are read back.
        try (FileOutputStream o = new FileOutputStream(out); FileOutputStream e = new FileOutputStream(err)) {
            ICarService.Stub.asInterface(ServiceManager.getService("car")).asBinder().shellCommand(null, o.getFD(), e.getFD(), new String[] {"help"}, null,
                    new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int code, Bundle data) {
                            result[0] = code;
                        }
                    });
        }
        assertEquals(0, result[0]);
        assertEquals("Hello cmd.\n", new String(Files.readAllBytes(err.toPath())));
        assertEquals(0, out.length());
    }
}
