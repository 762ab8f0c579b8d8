package ru.solranor.apktoom.storage;

import com.g.a.b.c_2;
import com.g.a.b.l;
import com.g.a.b.r;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lexer task that cuts the text with one regular expression: each capturing group of the
 * pattern is one token kind, in the order of kinds; text between matches is plain text.
 */
abstract class RegexLexTask extends l {

	private final Pattern pattern;
	private final c_2.a_2[] kinds;

	RegexLexTask(Pattern pattern, c_2.a_2... kinds) {
		this.pattern = pattern;
		this.kinds = kinds;
	}

	@Override
	public void tokenize(CharSequence text, List<r<c_2.a_2>> spans) {
		Matcher m = pattern.matcher(text);
		int pos = 0;
		while (!finished && m.find()) {
			if (m.end() == m.start()) continue;
			c_2.a_2 kind = c_2.a_2.TEXT;
			for (int g = 1; g <= kinds.length; g++) {
				if (m.start(g) >= 0) {
					kind = kinds[g - 1];
					break;
				}
			}
			if (m.start() > pos) spans.add(new r<c_2.a_2>(pos, c_2.a_2.TEXT));
			spans.add(new r<c_2.a_2>(m.start(), kind));
			pos = m.end();
		}
		if (pos < text.length() || spans.isEmpty()) spans.add(new r<c_2.a_2>(pos, c_2.a_2.TEXT));
	}

}
