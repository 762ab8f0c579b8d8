package c.a.a;

import java.io.IOException;

import pxb.android.axml.AxmlReader;

/**
 * Stands in for the binary XML AxmlReader of the axml library (the obfuscated c.a.a.b_2); hands
 * on to pxb.android.axml.AxmlReader. a(visitor) = accept.
 */
public class b_2 {

    private final AxmlReader reader;

    public b_2(byte[] data) {
        reader = new AxmlReader(data);
    }

    /** Callers treat a damaged file as a run-time failure, as the bundled library did. */
    public void a(c_2 visitor) {
        try {
            reader.accept(visitor);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
