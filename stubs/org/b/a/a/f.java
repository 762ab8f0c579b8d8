package org.b.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

/**
 * Adapter: commons-io IOUtils under its obfuscated name (org.b.a.a.f).
 * a(in, out) = copy; b(in) = toByteArray, whose read failure comes out unchecked, as a caller
 * (BitmapUtils.decodeScaledBitmap) declares no IOException; a(in, charset) = toString and
 * a(text, out, charset) = write (SmaliEditor's load and save).
 */
public class f {

	public static int a(InputStream in, OutputStream out) throws IOException {
		return IOUtils.copy(in, out);
	}

	public static byte[] b(InputStream in) {
		try {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String a(InputStream in, String charset) throws IOException {
		return IOUtils.toString(in, charset);
	}

	public static void a(String text, OutputStream out, String charset) throws IOException {
		IOUtils.write(text, out, charset);
	}
}
