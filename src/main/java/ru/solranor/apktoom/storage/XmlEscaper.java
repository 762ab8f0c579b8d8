package ru.solranor.apktoom.storage;

import com.g.a.b.i;

/**
 * Writes text between XML tags with the characters that XML reserves there as entities.
 */
public class XmlEscaper {

	public static void escape(i writer, String text) {
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			switch (c) {
				case '&':
					writer.append("&amp;");
					break;
				case '<':
					writer.append("&lt;");
					break;
				case '>':
					writer.append("&gt;");
					break;
				default:
					writer.append(c);
			}
		}
	}

}
