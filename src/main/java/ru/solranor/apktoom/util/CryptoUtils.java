package ru.solranor.apktoom.util;

/**
 * Stand-in. OptimizeTask keeps the aapt2 arguments it passes in an encoded form and reads them
 * through decrypt. Those hidden values are not decoded here: this build has no decoder, so decrypt
 * always throws. The task catches the exception and ends with it as its error message; aapt2 is
 * never started with made-up arguments.
 */
public class CryptoUtils {

	public static String decrypt(String data, String key) {
		throw new UnsupportedOperationException("hidden aapt2 arguments are not decoded in this build");
	}
}
