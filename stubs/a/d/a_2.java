/*
 * The I/O helper of the resource decoder/builder library the app bundles (its
 * BrutIO.calculateCrc), under its obfuscated name. Hands on to brut.util.BrutIO.
 */
package a.d;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import brut.util.BrutIO;

public class a_2 {

    /** The CRC32 of what is left in the stream, read to its end. */
    public static CRC32 a(InputStream in) throws IOException {
        return BrutIO.calculateCrc(in);
    }
}
