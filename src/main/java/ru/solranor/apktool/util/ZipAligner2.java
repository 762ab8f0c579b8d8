/*
 * Writes a zip in which STORED entries get zero padding in their extra field, so that their data
 * starts on an alignment boundary. All output passes through CountingOutputStream, whose count is
 * the offset where the next local header is written. create uses 4-byte alignment.
 */
package ru.solranor.apktool.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipAligner2 extends ZipOutputStream {
	private CountingOutputStream countingStream;
	private int alignment;

	private static class CountingOutputStream extends OutputStream {
		private OutputStream out;
		/**
		 * Number of bytes passed to the wrapped stream so far.
		 */
		private long count = 0;
		
		CountingOutputStream(OutputStream out) {
			this.out = out;
		}

		private long getCount() {
			return count;
		}

		@Override
		public void write(int datum) throws IOException {
			out.write(datum);
			count++;			
		}
		
		@Override
		public void write(byte[] buf) throws IOException {
			out.write(buf);
			count += buf.length;			
		}
		
		@Override
		public void write(byte[] buf, int offset, int len) throws IOException {
			out.write(buf, offset, len);
			count += len;
		}
	}
	
	ZipAligner2(CountingOutputStream stream, int a) {
		super(stream);
		this.alignment = a;
	}

	/**
	 * putNextEntry reads countingStream, so instances must come from these factories, which set it
	 * after construction.
	 */
	public static ZipAligner2 createWithAlignment(OutputStream out, int a) {
		ZipAligner2 result;
		CountingOutputStream countingStream;
		
		countingStream = new CountingOutputStream(out);
		result = new ZipAligner2(countingStream, a);
		result.countingStream = countingStream;
		
		return result;
	}
	
	public static ZipAligner2 create(OutputStream out) {
		return createWithAlignment(out, 4);
	}

	@Override
	public void putNextEntry(ZipEntry ze) throws IOException {
		if(ze.getMethod() == ZipEntry.STORED) {
			int padding, offset;

			// 30 bytes of local file header plus the file name precede the data
			offset = 30 + ze.getName().getBytes().length;
			// With alignment 4, a 5-byte name and 100 bytes already written: offset is 35, and (35
			// + 100) % 4 = 3. Padding is then 1, and the data begins at byte 136, a multiple of 4.
			padding = (int) (alignment - (offset + countingStream.getCount()) % alignment);
			// setExtra replaces any extra data the entry had with these zero bytes.
			ze.setExtra(new byte[padding]);
		}
		super.putNextEntry(ze);
	}
}
