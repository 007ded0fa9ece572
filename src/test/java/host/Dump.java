package host;

import android.car.server.CarServiceMain;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** `dumpsys car ARGS`: the text that the "car" binder's dump writes to the given descriptor. */
public final class Dump {
    private Dump() {}

    public static String car(String... args) {
        try {
            File f = File.createTempFile("dumpsys", ".txt");
            try (FileOutputStream out = new FileOutputStream(f)) {
                CarServiceMain.Companion.getInstance().dump(out.getFD(), args);
            }
            String text = new String(Files.readAllBytes(f.toPath()));
            f.delete();
            return text;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
