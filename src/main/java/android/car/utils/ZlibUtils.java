package android.car.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZlibUtils {

    /**
     * Inflates zlib data (with its zlib header). Data that is not valid zlib throws IOException.
     */
    public static byte[] decompressData(byte[] data) throws IOException {
        final Inflater inflater = new Inflater();
        inflater.setInput(data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        final byte[] buff = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buff);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    // The input ended before the zlib stream did.
                    throw new IOException("zlib data truncated");
                }
                out.write(buff, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
