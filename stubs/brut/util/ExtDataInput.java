/*
 * Small replacement for org.apktool:brut.j.util (ExtDataInput), which apktool-lib needs but Maven
 * Central does not serve. Reads big-endian data (DataInputStream); ExtCountingDataInput reads
 * little-endian. Only the members apktool-lib 2.9.3 calls.
 */
package brut.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExtDataInput implements DataInput {

    protected final DataInput mIn;
    protected final InputStream mStream;
    protected int mPosition;

    public ExtDataInput(InputStream in) {
        this(new DataInputStream(in), in);
    }

    protected ExtDataInput(DataInput in, InputStream stream) {
        mIn = in;
        mStream = stream;
    }

    public byte readByte() throws IOException {
        byte b = mIn.readByte();
        mPosition += 1;
        return b;
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    public short readShort() throws IOException {
        short s = mIn.readShort();
        mPosition += 2;
        return s;
    }

    public int readUnsignedShort() throws IOException {
        return readShort() & 0xffff;
    }

    public int readInt() throws IOException {
        int i = mIn.readInt();
        mPosition += 4;
        return i;
    }

    public void readFully(byte[] b) throws IOException {
        mIn.readFully(b);
        mPosition += b.length;
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        mIn.readFully(b, off, len);
        mPosition += len;
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    public char readChar() throws IOException {
        return (char) readShort();
    }

    public long readLong() throws IOException {
        long l = mIn.readLong();
        mPosition += 8;
        return l;
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Unlike DataInputStream.readLine, a lone '\r' does not end the line here, since it is only
     * dropped. Reaching the end of the stream throws EOFException from readUnsignedByte instead of
     * returning the text read so far, or null.
     */
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = readUnsignedByte()) != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    public String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }

    public int[] readIntArray(int length) throws IOException {
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = readInt();
        }
        return array;
    }

    /** Skips n bytes, or fewer at the end of the stream. */
    public int skipBytes(int n) throws IOException {
        int total = 0;
        int cur;
        while (total < n && (cur = mIn.skipBytes(n - total)) > 0) {
            total += cur;
        }
        mPosition += total;
        return total;
    }

    public long skip(int n) throws IOException {
        return skipBytes(n);
    }

    public void skipInt() throws IOException {
        readInt();
    }

    public void skipShort() throws IOException {
        readShort();
    }

    public void skipCheckShort(short expected) throws IOException {
        short got = readShort();
        if (got != expected) {
            throw new IOException(String.format("Expected: 0x%08x, got: 0x%08x", expected, got));
        }
    }

    public void skipCheckByte(byte expected) throws IOException {
        byte got = readByte();
        if (got != expected) {
            throw new IOException(String.format("Expected: 0x%08x, got: 0x%08x", expected, got));
        }
    }

    /** UTF-16 text of at most length chars, ending at a 0 char; fixed skips the rest of length. */
    public String readNullEndedString(int length, boolean fixed) throws IOException {
        StringBuilder string = new StringBuilder(16);
        while (length-- != 0) {
            short ch = readShort();
            if (ch == 0) {
                break;
            }
            string.append((char) ch);
        }
        if (fixed) {
            skipBytes(length * 2);
        }
        return string.toString();
    }
}
