package ru.solranor.apktoom.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes an uncompressed 24-bit BMP; the alpha channel is dropped.
 */
public class BmpWriter {
    private final int pixelAlignment;
	private final int channels;

	public BmpWriter() {
		pixelAlignment = 4;
		channels = 3;
	}
	
	private boolean needsPadding(int width) {
		return width % pixelAlignment > 0;
	}
	
	// True for the last pixel of a row
	private boolean isRowBoundary(int width, int pos) {
		return (pos + 1) % width == 0;
	};
	
	// Write a short to byte array in Little Endian order
	private byte[] shortToBytes(short toWrite) {
		byte[] ret = new byte[2];
		// Masking before the shift and narrowing to byte keeps only the wanted 8 bits, so sign
		// extension of negative values never reaches the output.
		ret[0] = (byte) (toWrite & 0xFF);
		ret[1] = (byte) ((toWrite & 0xFF00) >> 8);
		return ret;
	}
	
	// Write a int to byte array in Little Endian order
	private byte[] intToBytes(int toWrite) {
		byte[] ret = new byte[4];
		ret[0] = (byte) (toWrite & 0xFF);
		ret[1] = (byte) ((toWrite & 0xFF00) >> 8);
		ret[2] = (byte) ((toWrite & 0xFF0000) >> 16);
		ret[3] = (byte) ((toWrite & 0xFF000000) >> 24);
		return ret;
	}

	// Write a pixel in byte array in BGR order
	private byte[] pixelToBytes(int pixel) {
		byte[] ret = new byte[3];
		ret[0] = (byte) (pixel & 0xFF); // Blue
		ret[1] = (byte) ((pixel & 0xFF00) >> 8); // Green
		ret[2] = (byte) ((pixel & 0xFF0000) >> 16); // Red
		return ret;
	}

	public boolean saveBmp(Bitmap img, String path) {
		if (img == null || path == null)
			return false;

		int width = img.getWidth();
		int height = img.getHeight();

		int padding = 0;
		byte[] paddingBA = null;
		boolean needsPadding = needsPadding(width);
		if (needsPadding) { 
			// Row byte lengths are widened to a multiple of pixelAlignment bytes, using bytes of
			// 0xFF. Width 5 gives 15 row bytes, i.e. 1 padding byte.
			padding = pixelAlignment - (width * channels) % pixelAlignment;
			paddingBA = new byte[padding];
			for (int i = 0; i < paddingBA.length; ++i) {
				paddingBA[i] = (byte) 0xFF;
			}
		}

		int[] pixels = new int[width * height];
		// Pixel bytes plus per-row padding. Width 5 and height 2 give 10*3 + 2*1 = 32.
		int bmpSize = pixels.length * channels + height * padding;
		// 14-byte file header plus 40-byte info header.
		int dataOffset = 54;
		// The buffer is sized exactly. Any mismatch between these sizes and the bytes written
		// throws BufferOverflowException, which is not caught below.
		ByteBuffer buffer = ByteBuffer.allocate(dataOffset + bmpSize); 

		// Fills pixels with ARGB ints, row-major, stride equal to width.
		img.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			// BMP Header
			buffer.put((byte) 'B'); // ID field
			buffer.put((byte) 'M');
			buffer.put(intToBytes(dataOffset + bmpSize)); // size of BMP file
			buffer.put(shortToBytes((short) 0));  // unused
			buffer.put(shortToBytes((short) 0)); // unused
			buffer.put(intToBytes(dataOffset));  // start position of pixel data

			// Bitmap Header v3
			buffer.put(intToBytes(40));  // This header size
			buffer.put(intToBytes(width)); // Image width
			// A positive height marks the rows as stored bottom-up, which is why the loop below
			// starts from the last row.
			buffer.put(intToBytes(height)); // Image height
			buffer.put(shortToBytes((short) 1));  // #color planes
			buffer.put(shortToBytes((short) 24)); // bits per pixel
			buffer.put(intToBytes(0)); // compression is none
			buffer.put(intToBytes(bmpSize)); // image bytes size
			buffer.put(intToBytes(0));  // Pixels per meter X
			buffer.put(intToBytes(0));  // Pixels per meter Y
			buffer.put(intToBytes(0));  // Total colors
			buffer.put(intToBytes(0));  // Important colors

			// Pixel data
			// BMP order is BGR and bottom to top, line by line. 
			for (int y = height; y > 0; --y) {
				// Indices of row y-1. Row starts are multiples of width, so isRowBoundary fires
				// exactly at each row's end.
				for (int i = (y - 1) * width; i < y * width; ++i) {
					buffer.put(pixelToBytes(pixels[i]));
					if (needsPadding && isRowBoundary(width, i))
						buffer.put(paddingBA);
				}
			}

			FileOutputStream fo = new FileOutputStream(path);
			try {
				fo.write(buffer.array());
			} finally {
				fo.close();
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
