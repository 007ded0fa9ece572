/*
 * Runs the video-in path end to end inside the host. The shadows make the TP9950 present and turn
 * its sysfs nodes into an in-memory map, so the test can read what the service wrote and write
 * what the ADC would report. The single test opens AUX, sets parameters and a rectangle, and
 * checks the node values. It then starts video and feeds the format node, waiting on the main
 * looper until the client callback has seen each change. Last, it closes video and checks that
 * further changes go unreported.
 */
package android.car.server.video_in;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.car.server.video_in.adc.AdcTp9950;
import android.car.utils.FileUtils;
import android.car.video_in.VideoInCallback;
import android.car.video_in.VideoInManager;
import android.graphics.Rect;
import host.CarHost;
import host.CarHostRunner;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** J31 video-in: VideoInManager -> "car_video_in" -> VideoInService/VideoInHelper -> the TP9950 ADC's nodes; format changes -> VideoInCallback. */
@RunWith(CarHostRunner.class)
@Config(shadows = {J31VideoInTest.Tp9950Nodes.class, J31VideoInTest.Tp9950Present.class})
public class J31VideoInTest {
    // Prefix that marks a TP9950 node; the part after it is the node name used as the map key, so
    // "/sys/ziqi/tp9950/channel" is stored under "channel".
    static final String TP9950 = "/sys/ziqi/tp9950/";

    /** The TP9950 driver's sysfs nodes (this machine has none): other paths go to the files as before. */
    @Implements(FileUtils.class)
    public static class Tp9950Nodes {
        /**
         * Static, so every test in the class shares it; it is a concurrent map since both the
         * service and the test read and write it.
         */
        static final Map<String, String> nodes = new ConcurrentHashMap<>();

        @Implementation
        protected static void stringToFile(String filename, String string) throws IOException {
            // Nodes are stored under their names; any other path is written to disk through the
            // real FileUtils method.
            if (filename.startsWith(TP9950)) nodes.put(filename.substring(TP9950.length()), string);
            else reflector(Real.class).stringToFile(filename, string);
        }

        @Implementation
        protected static String readTextFile(File file, int max, String ellipsis) throws IOException {
            String path = file.getPath();
            // The max and ellipsis arguments only apply to real files; a node's value is returned
            // whole.
            if (!path.startsWith(TP9950)) return reflector(Real.class).readTextFile(file, max, ellipsis);
            String value = nodes.get(path.substring(TP9950.length()));
            // A node that nothing has written yet fails like a missing file rather than reading as
            // empty.
            if (value == null) throw new IOException(path + ": no such node");
            return value;
        }

        @ForType(FileUtils.class)
        interface Real {
            @Static @Direct
            void stringToFile(String filename, String string) throws IOException;

            @Static @Direct
            String readTextFile(File file, int max, String ellipsis) throws IOException;
        }
    }

    /** The TP9950's sysfs directory is there. */
    @Implements(AdcTp9950.class)
    public static class Tp9950Present {
        @Implementation
        protected static boolean hasDevice() {
            return true;
        }
    }

    @Test
    public void managerDrivesTheAdcAndHearsFormatChanges() throws Exception {
        Map<String, String> nodes = Tp9950Nodes.nodes;
        VideoInManager manager = new VideoInManager();
        assertTrue(manager.connect());
        List<String> formats = new CopyOnWriteArrayList<>();
        VideoInCallback callback = new VideoInCallback() {
            @Override
            public void onVideoFormat(String format) {
                formats.add(format);
            }
        };
        assertTrue(manager.registerCallback("j31", callback));
        assertEquals("tp9950", manager.getAdcType());

        // AUX opens on the ADC's AUX channel with the asked format; parameters go to their nodes
        manager.openVideo(65549, "PAL");
        assertEquals("1", nodes.get("channel"));
        assertEquals("PAL", nodes.get("set_format"));
        manager.setIntParam(VideoInManager.PARAM_INT_BRIGHT, 40);
        manager.setIntParam(VideoInManager.PARAM_INT_MIRROR, 1);
        manager.setIntParam("hue", 9); // not a parameter: nothing written
        manager.setVideoRect(new Rect(10, 20, 310, 220));
        assertEquals("40", nodes.get("bright"));
        assertEquals("32", nodes.get("video_rotate"));
        // video_rect holds left, top, width and height: Rect(10, 20, 310, 220) gives 310 - 10 =
        // 300 and 220 - 20 = 200.
        assertEquals("10 20 300 200", nodes.get("video_rect"));
        assertNull(nodes.get("hue"));

        // started: the format the ADC detects reaches the client, and each change after it
        nodes.put("format", "NTSC\n");
        // The format node is set before startVideo, so the first report is the format already
        // there at start; its trailing newline is gone by the time it reaches the callback.
        manager.startVideo();
        // runUntil idles the main looper between checks so callbacks posted there can run;
        // comparing the whole list also checks that NTSC was reported only once.
        assertTrue(CarHost.runUntil(10000, () -> formats.equals(List.of("NTSC"))));
        nodes.put("format", "AHD_720P_25\n");
        assertTrue(CarHost.runUntil(10000, () -> formats.equals(List.of("NTSC", "AHD_720P_25"))));
        // After the change, the manager's format parameter reads the latest detected value.
        assertEquals("AHD_720P_25", manager.getStringParam(VideoInManager.PARAM_STR_FORMAT));

        // closed: no more format reports
        manager.closeVideo(65549);
        nodes.put("format", "PAL\n");
        // Nothing can be waited for here, so the looper runs for a fixed 2.5 seconds to give a
        // late report the chance to arrive before the list is checked.
        CarHost.run(2500);
        assertEquals(List.of("NTSC", "AHD_720P_25"), formats);
    }
}
