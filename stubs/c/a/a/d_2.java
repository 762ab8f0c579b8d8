package c.a.a;

import java.io.IOException;

import pxb.android.axml.AxmlWriter;

/**
 * Stands in for the binary XML AxmlWriter of the axml library (the obfuscated c.a.a.d_2); hands
 * on to pxb.android.axml.AxmlWriter. b() = toByteArray().
 */
public class d_2 extends c_2 {

    private final AxmlWriter writer;

    public d_2() {
        this(new AxmlWriter());
    }

    private d_2(AxmlWriter writer) {
        super(writer);
        this.writer = writer;
    }

    public byte[] b() throws IOException {
        return writer.toByteArray();
    }
}
