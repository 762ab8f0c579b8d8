package ru.solranor.apktoom.util.arsc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces byte patterns inside a binary file in place, such as a package name field of
 * resources.arsc. put takes the pattern and its replacement as hex digits; save writes each
 * replacement over every occurrence of its pattern (zero-padded to the pattern's length when
 * shorter) and keeps the file's length.
 */
public class KeyValueWriter {

	private final File file;

	private final Map<String, String> values = new LinkedHashMap<>();

	public KeyValueWriter(String path) {
		file = new File(path);
	}

	public void put(String hexKey, String hexValue) {
		values.put(hexKey, hexValue);
	}

	public void save() throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
		} finally {
			in.close();
		}
		boolean changed = false;
		for (Map.Entry<String, String> e : values.entrySet()) {
			byte[] key = hexToBytes(e.getKey());
			byte[] value = hexToBytes(e.getValue());
			if (key.length == 0) {
				continue;
			}
			for (int i = indexOf(data, key, 0); i >= 0; i = indexOf(data, key, i + key.length)) {
				for (int j = 0; j < Math.max(key.length, value.length) && i + j < data.length; j++) {
					data[i + j] = j < value.length ? value[j] : 0;
				}
				changed = true;
			}
		}
		if (changed) {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// An odd count of digits gets a trailing 0, as a right-padded value would
	private static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			hex += "0";
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
