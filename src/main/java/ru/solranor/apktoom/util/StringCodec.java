package ru.solranor.apktoom.util;

/**
 * The first mode of the converter: text and its Unicode escapes, as Java and smali write them.
 * encode writes every non-ASCII character as \\uXXXX; decode turns the escapes back and gives
 * null when a \\u is not followed by four hex digits.
 */
public class StringCodec {

	public static String encode(String text) {
		return Toaster.toUnicode(text);
	}

	public static String decode(String text) {
		int i = text.indexOf("\\u");
		while (i >= 0) {
			if (i + 6 > text.length() || !text.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
				return null;
			}
			i = text.indexOf("\\u", i + 6);
		}
		return Toaster.fromUnicode(text);
	}
}
