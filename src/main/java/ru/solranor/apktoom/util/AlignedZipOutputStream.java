/*
 * Writes ZIP archives in which the data of every STORED entry starts at a multiple of a chosen
 * byte count. All output goes through a byte counter, and before each stored entry's local header
 * is written, its extra field is sized to pad the data start. The factory methods must be used,
 * since they attach the counter that putNextEntry reads; create uses an alignment of 4. As
 * ZipOutputStream requires, callers must set size and CRC on stored entries.
 */
package ru.solranor.apktoom.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AlignedZipOutputStream extends ZipOutputStream {

    private int alignment;

    private CountingOutputStream counter;
    
    AlignedZipOutputStream(CountingOutputStream out, int alignment) {
        super(out);
        this.alignment = alignment;
    }
    
    public static AlignedZipOutputStream create(OutputStream stream) {
        return createAligned(stream, 4);
    }
    
    public static AlignedZipOutputStream createAligned(OutputStream out, int alignment) {
        CountingOutputStream counter = new CountingOutputStream(out);
        AlignedZipOutputStream result = new AlignedZipOutputStream(counter, alignment);
        result.counter = counter;
        return result;
    }

    @Override
    public void putNextEntry(ZipEntry entry) throws IOException {
        if (entry.getMethod() == ZipEntry.STORED) {
            // local file header is 30 bytes plus the name; pad via the extra field so stored data is aligned
            int entryHeaderSize = 30 + entry.getName().getBytes().length;
            long offset = counter.getCount() + entryHeaderSize;
            // Example: 100 bytes written and a 5-byte name a.txt give offset 135, 135 % 4 = 3,
            // padding 1, so data starts at 136; an already aligned offset gets a full alignment of
            // padding, not zero.
            long padding = alignment - offset % alignment;
            // Replaces any extra data the entry already carried.
            entry.setExtra(new byte[(int) padding]);
        }
        super.putNextEntry(entry);
    }
    
    private static class CountingOutputStream extends OutputStream {
        
        private long count = 0;

        private OutputStream out;
        
        CountingOutputStream(OutputStream out) {
            this.out = out;
        }
        
        private long getCount() {
            return count;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            out.write(bytes);
            count += bytes.length;
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            out.write(bytes, off, len);
            count += len;
        }
        
    }

}
