/*
 * Writes two STORED entries through AlignedZipOutputStream with 4-byte alignment. It then walks
 * the raw local file headers to check that each entry's data starts at a multiple of 4 and begins
 * with that entry's first byte.
 */
package ru.solranor.apktoom.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlignedZipOutputStreamTest {

    /** Every stored entry starts its data on the boundary, whatever came before it. */
    @Test
    public void storedEntryDataIsAligned() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (AlignedZipOutputStream zip = AlignedZipOutputStream.createAligned(bytes, 4)) {
            putStored(zip, "a", new byte[] {1, 2, 3, 4, 5, 6, 7});
            putStored(zip, "res/ab.png", new byte[] {9, 8, 7});
        }
        // ZIP header fields are little-endian.
        ByteBuffer zip = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 0;
        byte[] firstBytes = {1, 9};
        for (int i = 0; i < 2; i++) {
            // Each entry must begin with the ZIP local file header signature.
            assertEquals(0x04034b50, zip.getInt(offset));
            // The fixed header is 30 bytes, followed by the name (its length at offset 26) and the
            // extra field (its length at offset 28). For entry "a" at offset 0, 31 + extra must be
            // a multiple of 4, so the extra field holds the padding.
            int dataStart = offset + 30 + zip.getShort(offset + 26) + zip.getShort(offset + 28);
            assertEquals(0, dataStart % 4);
            assertEquals(firstBytes[i], zip.get(dataStart));
            // For a stored entry, the compressed size at offset 18 equals the data length, so the
            // next header starts right after the data.
            offset = dataStart + zip.getInt(offset + 18);
        }
    }

    private static void putStored(AlignedZipOutputStream zip, String name, byte[] data)
            throws Exception {
        ZipEntry entry = new ZipEntry(name);
        // A STORED entry needs its size and CRC before putNextEntry, so they are computed from the
        // data first.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }
}
