package org.b.a.b;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Adapter: commons-lang3 StringEscapeUtils under its obfuscated name (org.b.a.b.d_2).
 * a(text) = unescapeHtml4: named and numeric entities back to characters.
 */
public class d_2 {

	@SuppressWarnings("deprecation")
	public static String a(String text) {
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
