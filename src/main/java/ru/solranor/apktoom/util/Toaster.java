package ru.solranor.apktoom.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Toasts, clipboard and text-field helpers, and the string helpers the app shares. Several
 * callers use other names for the same call; those names hand on to one member.
 */
public class Toaster {

	/** Extensions treated as plain text: text icon, built-in editor, content search. */
	public static final String[] TEXT_EXTENSIONS = {
		"txt", "xml", "smali", "java", "json", "js", "css", "svg", "properties", "prop", "cfg",
		"conf", "ini", "log", "md", "sh", "bat", "yml", "yaml", "csv", "gradle", "kt", "c",
		"cpp", "h", "py", "lua", "mf", "sf", "pro", "rc"
	};
	public static final String[] textExtensions = TEXT_EXTENSIONS;
	public static final String[] EXTENSIONS = TEXT_EXTENSIONS;
	public static final String[] archiveExtensions = TEXT_EXTENSIONS;

	/** Placeholders of the APK name template, filled by formatApkName. */
	public static final String[] apkNameVariables = {
		"{LABEL}", "{PACKAGE}", "{VERSION}", "{CODE}", "{MIN_SDK}"
	};
	public static final String[] menuItems = apkNameVariables;

	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final String REGEX_CHARS = "\\^$.|?*+()[]{}";

	// Toasts. A call from a background thread is handed to the main thread.

	private static void makeToast(final Context context, final CharSequence text, final int length) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, length).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, length).show();
				}
			});
		}
	}

	public static void show(Context context, CharSequence text) {
		makeToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int resId) {
		show(context, context.getText(resId));
	}

	public static void showToast(Context context, CharSequence text) {
		show(context, text);
	}

	public static void showToast(Context context, int resId) {
		show(context, resId);
	}

	public static void showMessage(Context context, CharSequence text) {
		show(context, text);
	}

	public static void showMessage(Context context, int resId) {
		show(context, resId);
	}

	public static void showText(Context context, CharSequence text) {
		show(context, text);
	}

	public static void toast(Context context, int resId) {
		show(context, resId);
	}

	public static void showResource(Context context, int resId) {
		show(context, resId);
	}

	public static void showRes(Context context, int resId) {
		show(context, resId);
	}

	public static void showMessageRes(Context context, int resId) {
		show(context, resId);
	}

	public static void showLong(Context context, CharSequence text) {
		makeToast(context, text, Toast.LENGTH_LONG);
	}

	public static void showLongToast(Context context, CharSequence text) {
		showLong(context, text);
	}

	public static void showError(Context context, CharSequence text) {
		showLong(context, text);
	}

	public static void showErrorToast(Context context, CharSequence text) {
		showLong(context, text);
	}

	// Clipboard

	public static void copyToClipboard(Context context, CharSequence text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static void copyText(Context context, CharSequence text) {
		copyToClipboard(context, text);
	}

	public static void setClipboardText(Context context, CharSequence text) {
		copyToClipboard(context, text);
	}

	/**
	 * The first clip item as text, or null when the clipboard holds nothing or empty text.
	 */
	public static String getClipboardText(Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null || !cm.hasPrimaryClip()) return null;
		ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) return null;
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		return isEmpty(text) ? null : text.toString();
	}

	// Text views

	/**
	 * Replaces the selection of the field with text, or inserts it at the cursor. Without a cursor
	 * the text is appended.
	 */
	public static void insertText(EditText field, CharSequence text) {
		Editable ed = field.getText();
		int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
		int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
		if (start < 0) {
			start = end = ed.length();
		}
		ed.replace(start, end, text);
	}

	public static void insert(EditText field, CharSequence text) {
		insertText(field, text);
	}

	public static void pasteText(EditText field, CharSequence text) {
		insertText(field, text);
	}

	// Shows the text underlined, as a link the user can tap
	public static void setFormattedText(TextView view, CharSequence text) {
		SpannableString ss = new SpannableString(text);
		ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(ss);
	}

	// Makes the links in a label's text clickable
	public static void styleLabel(TextView label) {
		label.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static void setTextAppearance(Context context, TextView view, int resId) {
		if (Build.VERSION.SDK_INT >= 23) {
			view.setTextAppearance(resId);
		} else {
			view.setTextAppearance(context, resId);
		}
	}

	public static void removeSpans(Spannable text, Class type) {
		for (Object span : text.getSpans(0, text.length(), type)) {
			text.removeSpan(span);
		}
	}

	public static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= 24) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}

	// Strings

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().trim().isEmpty();
	}

	public static String asString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String safeString(CharSequence s) {
		return asString(s);
	}

	// Replaces the characters a file name cannot hold with '_'
	public static String sanitizeFileName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
	}

	public static String cleanFileName(String name) {
		return sanitizeFileName(name);
	}

	public static String safeFileName(String name) {
		return sanitizeFileName(name);
	}

	public static String toSafeName(String name) {
		return sanitizeFileName(name);
	}

	public static String toFileName(String name) {
		return sanitizeFileName(name);
	}

	// URL query encoding in UTF-8
	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String urlEncode(String s) {
		return encode(s);
	}

	// Escapes the regex metacharacters, so the text matches literally inside a pattern
	public static String escape(CharSequence s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (REGEX_CHARS.indexOf(c) >= 0) sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Turns \n, \t, \r, \b, \f, \', \", \\ and \\uXXXX into their characters. Other escapes are
	 * kept as written. A malformed \\u escape throws.
	 */
	public static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case '\'': case '"': case '\\': sb.append(n); break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
					break;
				default: sb.append('\\').append(n);
			}
		}
		return sb.toString();
	}

	public static String escapeReplacement(String s) {
		return unescape(s);
	}

	// Writes every non-ASCII character as \\uXXXX, as smali does
	public static String toUnicode(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0x7f) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	public static String fromUnicode(String s) {
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// "*" matches any run of characters and "?" one character; everything else is literal
	public static String globToRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (c == '*') sb.append(".*");
			else if (c == '?') sb.append('.');
			else if (REGEX_CHARS.indexOf(c) >= 0) sb.append('\\').append(c);
			else sb.append(c);
		}
		return sb.toString();
	}

	// An optimization rule is written as a glob over the entry name
	public static String normalizeRule(String rule) {
		return globToRegex(rule.trim());
	}

	/**
	 * Fills each counter "{N}" with N + index, zero-padded to the digits written: "{0}" gives 0,
	 * 1, 2 and "{001}" gives 001, 002, 003.
	 */
	public static String insertIndex(String name, int index) {
		Matcher m = Pattern.compile("\\{(\\d+)\\}").matcher(name);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String digits = m.group(1);
			String value = String.valueOf(Long.parseLong(digits) + index);
			while (value.length() < digits.length()) value = "0" + value;
			m.appendReplacement(sb, value);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	// Fills the placeholders of apkNameVariables from the APK's metadata
	public static String formatApkName(ApkInfo info, String template) {
		return template.replace("{LABEL}", String.valueOf(info.getLabel()))
			.replace("{PACKAGE}", String.valueOf(info.getPackageName()))
			.replace("{VERSION}", String.valueOf(info.getVersionName()))
			.replace("{CODE}", String.valueOf(info.getVersionCode()))
			.replace("{MIN_SDK}", String.valueOf(info.getMinSdkVersion()));
	}

	public static String formatName(ApkInfo info, String template) {
		return formatApkName(info, template);
	}

	// The current time in the given pattern
	public static String formatDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	public static String formatNow(String pattern) {
		return formatDate(pattern);
	}

	// A time in the user's date format setting
	public static String formatDate(long time) {
		String pattern = AppSettings.dateFormat != null ? AppSettings.dateFormat : "yyyy/MM/dd HH:mm";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	public static String formatTime(long time) {
		return formatDate(time);
	}

	// Upper-case hex, two digits a byte
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static String toHex(byte[] bytes) {
		return bytesToHex(bytes);
	}

	// Lower-case hex digest of the UTF-8 text; null for an unknown algorithm
	public static String computeDigest(String text, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return bytesToHex(md.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (Exception e) {
			return null;
		}
	}

	public static String hash(String text, String algorithm) {
		return computeDigest(text, algorithm);
	}

	// Each byte as two hex digits, joined with the separator
	public static String joinByteLines(byte[] bytes, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Reads hex bytes back: one or more per line, pairs of digits, blanks ignored. Anything that
	 * is not hex throws.
	 */
	public static byte[] parseByteLines(String[] lines) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (String line : lines) {
			for (String token : line.trim().split("\\s+")) {
				if (token.isEmpty()) continue;
				if (token.length() == 1) token = "0" + token;
				if (token.length() % 2 != 0) throw new NumberFormatException(token);
				for (int i = 0; i < token.length(); i += 2) {
					out.write(Integer.parseInt(token.substring(i, i + 2), 16));
				}
			}
		}
		return out.toByteArray();
	}

	// Converter mode 1: Base64 of the UTF-8 text
	public static String encodeFormat1(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decodeFormat1(String text) {
		return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	// Converter mode 2: Base32 (RFC 4648) of the UTF-8 text
	public static String encodeFormat2(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0) sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
		while (sb.length() % 8 != 0) sb.append('=');
		return sb.toString();
	}

	public static String decodeFormat2(String text) {
		String s = text.replaceAll("[\\s=]", "").toUpperCase(Locale.ROOT);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (int i = 0; i < s.length(); i++) {
			int v = BASE32.indexOf(s.charAt(i));
			if (v < 0) throw new IllegalArgumentException("not base32: " + s.charAt(i));
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The signature files of a signed archive (META-INF/MANIFEST.MF and the .SF, .RSA, .DSA and
	 * .EC files beside it), left out when an archive is rewritten.
	 */
	public static boolean isIgnored(String entryName) {
		String name = entryName.toUpperCase(Locale.ROOT);
		if (!name.startsWith("META-INF/") || name.indexOf('/', 9) >= 0) return false;
		return name.equals("META-INF/MANIFEST.MF") || name.endsWith(".SF") || name.endsWith(".RSA")
			|| name.endsWith(".DSA") || name.endsWith(".EC");
	}

	public static boolean isIgnoredEntry(String entryName) {
		return isIgnored(entryName);
	}

	public static boolean isExcludedEntry(String entryName) {
		return isIgnored(entryName);
	}

}
