/*
 * Writes an Android Bitmap as an uncompressed 24-bit BMP file. writeBmp sizes the file first,
 * fills one ByteBuffer with the 54-byte header and then the pixel rows bottom-up, padding each row
 * to a 4-byte boundary, and writes the buffer in one call. The private helpers encode header
 * fields and pixels in little-endian byte order.
 */
package ru.solranor.apktool.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BmpWriter {

  private final int alignment = 4;
  private final int bytesPerPixel = 3;

  /**
   * Testing width rather than row bytes gives the same answer, because a row is 3*width bytes and
   * 3 shares no factor with 4.
   */
  private boolean needsPadding(int width) {
    return (width % alignment > 0);
  }

  // True for the last pixel index of a row
  private boolean isPaddingRow(int width, int y) {
    return (y + 1) % width == 0;
  }

  private byte[] shortToBytes(short value) {
    byte[] byteArray = new byte[2];
    byteArray[0] = (byte)(value & 0xff);
    byteArray[1] = (byte)((value & 0xff00) >> 8);
    return byteArray;
  }

  /**
   * The cast to byte keeps only the low 8 bits, so the sign extension from >> 24 does not affect
   * the top byte.
   */
  private byte[] intToBytes(int value) {
    byte[] byteArray = new byte[4];
    byteArray[0] = (byte)(value & 0xff);
    byteArray[1] = (byte)((value & 0xff00) >> 8);
    byteArray[2] = (byte)((value & 0xff0000) >> 16);
    byteArray[3] = (byte)((value & 0xff000000) >> 24);
    return byteArray;
  }

  /**
   * Taking the low three bytes of an ARGB int yields blue, green, red, which is the pixel byte
   * order BMP expects. Alpha is dropped; e.g. 0xFF112233 becomes 33 22 11.
   */
  private byte[] int24ToBytes(int value) {
    byte[] byteArray = new byte[3];
    byteArray[0] = (byte)(value & 0xff);
    byteArray[1] = (byte)((value & 0xff00) >> 8);
    byteArray[2] = (byte)((value & 0xff0000) >> 16);
    return byteArray;
  }

  /**
   * Returns false for a null bitmap or path, or when opening or writing the file throws
   * IOException.
   */
  public boolean writeBmp(Bitmap bitmap, String path) {
    if (bitmap == null) return false;
    if (path == null) return false;
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    boolean hasPadding = false;
    int paddingSize = 0;
    byte[] padding = null;

    if (needsPadding(width)) {
      hasPadding = true;
      // For width 5, a row holds 15 bytes, so paddingSize is 1 and the padding array holds 1 byte of 0xff.
      paddingSize = alignment - ((width * bytesPerPixel) % alignment);
      padding = new byte[paddingSize];
      for (int i = 0; i < padding.length; i++)
        padding[i] = (byte)0xff;
    }

    int[] pixels = new int[width * height];
    // For a 5x2 bitmap: 10 pixels × 3 = 30, plus 2 rows × 1 = 2, giving 32.
    int contentSize = pixels.length * bytesPerPixel + (height * paddingSize);
    // 54 is the 14-byte file header plus the 40-byte info header.
    int fileSize = 54 + contentSize;
    // A stride of width gives a row-major array, so row y starts at index y*width.
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    ByteBuffer buffer = ByteBuffer.allocate(fileSize);
    FileOutputStream fos = null;

    try {
      // File header: "BM" signature, total size, two reserved zeros, and offset 54 to the pixel
      // data.
      buffer.put((byte)'B');
      buffer.put((byte)'M');
      buffer.put(intToBytes(fileSize));
      buffer.put(shortToBytes((short)0));
      buffer.put(shortToBytes((short)0));
      buffer.put(intToBytes(54));
      buffer.put(intToBytes(40));
      buffer.put(intToBytes(width));
      // A positive height marks the rows as stored bottom-up.
      buffer.put(intToBytes(height));
      buffer.put(shortToBytes((short)1));
      buffer.put(shortToBytes((short)(bytesPerPixel * Byte.SIZE)));
      // Compression 0 means plain RGB. Then come the image size, two zero resolutions, and zero
      // palette counts.
      buffer.put(intToBytes(0));
      buffer.put(intToBytes(contentSize));
      buffer.put(intToBytes(0));
      buffer.put(intToBytes(0));
      buffer.put(intToBytes(0));
      buffer.put(intToBytes(0));
      // BMP rows are stored bottom-up
      for (int y = height - 1; y >= 0; y--) {
        // x is a flat index into pixels, so isPaddingRow(width, x) is true after the last pixel of
        // each row.
        for (int x = y * width; x < (y + 1) * width; x++) {
          buffer.put(int24ToBytes(pixels[x]));
          if ((hasPadding) && isPaddingRow(width, x))
            buffer.put(padding);
        }
      }

      fos = new FileOutputStream(path);
      fos.write(buffer.array());
      fos.close();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

}
