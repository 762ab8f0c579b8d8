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

    public void a(c_2 visitor) throws IOException {
        reader.accept(visitor);
    }
}
