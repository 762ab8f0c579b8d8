package ru.solranor.apktoom.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a short text with a key, for marker files such as the files-directory checkpoint
 * (AppSettings writes the version there, keyed by the file name). Each UTF-8 byte of the text is
 * shifted by the matching byte of the key, taken in turn, and the result is Base64 without line
 * breaks. Encoding only: nothing in the app reads the text back.
 */
public class TextCodec {

	public static String encode(String text, String key) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		if (k.length > 0) {
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (data[i] + k[i % k.length]);
			}
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
