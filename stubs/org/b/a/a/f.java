package org.b.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

/**
 * Adapter: commons-io IOUtils under its obfuscated name (org.b.a.a.f).
 * b(in) = toByteArray, whose read failure comes out unchecked, as a caller
 * (BitmapUtils.decodeScaledBitmap) declares no IOException. The other members
 * (copy, toString, write) are called as IOUtils directly.
 */
public class f {

	public static byte[] b(InputStream in) {
		try {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
